/*
 * Loads and shows banner and interstitial ads from several ad networks, picking one network per
 * call from the channel number App reports, and passes interstitial outcomes to a single
 * AdCallback. The constructor starts the AppLovin, IronSource and Unity SDKs. loadBanner and
 * loadInterstitial then choose a network, and showInterstitial later shows the first ready
 * interstitial it finds. When a MAX, Facebook or IronSource interstitial fails to load, loading
 * falls back to Unity, which reports onAdLoaded or onAdFailed. All the listeners share the
 * callback, the skipReward flag and the banner and interstitial fields, so setAdCallback must come
 * before a load for its results to reach the caller.
 */
package app.network;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdsManager;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.brinotra.tvonline.App;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import util.Constants;
import app.util.Logger;

/**
 * One instance is tied to one Activity, and every SDK object it creates is bound to that Activity.
 * IronSource also needs that Activity's pause and resume events forwarded through onPause and
 * onResume.
 */
public class AdManager {
  private static final String TAG = "c";
  private final Activity activity;
  /**
   * Holds per-network ad unit ids that override the Constants defaults. A stored value that is
   * absent or empty falls back to the constant.
   */
  private SharedPreferences prefs;
  private IronSourceBannerLayout ironSourceBanner;
  private MaxInterstitialAd maxInterstitial;
  private InterstitialAd facebookInterstitial;
  private AdView facebookBanner;
  private MaxAdView maxBanner;
  /**
   * When true, a closed interstitial still reaches adCallback.onAdClosed, but
   * App.onInterstitialFinished is not called.
   */
  private boolean skipReward = false;
  private NativeListener nativeListener;

  /**
   * Each SDK starts in its own try block. A Throwable from one, even an Error, is printed and the
   * others still initialize.
   */
  public AdManager(Activity activity) {
    this.activity = activity;
    prefs = activity.getSharedPreferences("channelPref", Context.MODE_PRIVATE);

    try {
      // The mediation provider is set before initializeSdk so that the SDK starts in MAX mode.
      AppLovinSdk.getInstance(activity).setMediationProvider("max");
      AppLovinSdk.getInstance(activity).initializeSdk(AdManager::onSdkInitialized);
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }

    try {
      IronSource.init(activity, Constants.IRONSOURCE_APP_KEY);
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }

    try {
      // Both initialization results are ignored. loadUnityInterstitial checks the placement state
      // itself rather than waiting for this listener.
      UnityAds.initialize(activity, Constants.UNITY_GAME_ID, new IUnityAdsInitializationListener() {
        @Override
        public void onInitializationComplete() {
        }

        @Override
        public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String message) {
        }
      });
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }
  }

  /**
   * Makes a fresh MaxAdView and stores it in maxBanner so destroyBanners can stop it. The view is
   * added to the cleared container only once an ad has loaded, so an empty banner is never placed
   * on screen.
   */
  private void loadMaxBanner(ViewGroup container) {
    container.removeAllViews();
    MaxAdView adView = new MaxAdView(Constants.MAX_BANNER_AD_UNIT_ID, activity);
    maxBanner = adView;
    adView.setListener(new MaxAdViewAdListener() {
      @Override
      public void onAdLoaded(MaxAd ad) {
        // A refresh loads again into the view that is already shown.
        if (adView.getParent() == null) container.addView(adView);
      }

      @Override
      public void onAdLoadFailed(String adUnitId, MaxError maxError) {

      }

      @Override
      public void onAdDisplayed(MaxAd ad) {

      }

      @Override
      public void onAdHidden(MaxAd ad) {

      }

      @Override
      public void onAdClicked(MaxAd ad) {

      }

      @Override
      public void onAdExpanded(MaxAd ad) {

      }

      @Override
      public void onAdCollapsed(MaxAd ad) {

      }

      @Override
      public void onAdDisplayFailed(MaxAd ad, MaxError error) {

      }
    });
    boolean isTablet = AppLovinSdkUtils.isTablet(activity);
    // The banner is 90 dp tall on tablets and 50 dp otherwise, converted to pixels. For example,
    // at density 2.0 a phone banner is 100 px tall, while the width fills the parent.
    int heightPx = AppLovinSdkUtils.dpToPx(activity, (isTablet ? 90 : 50));
    adView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));

    adView.setBackgroundColor(Color.BLACK);
    adView.loadAd();
  }

  /**
   * The unit id is the stored facebookBannerAdId, or the constant when that is null or empty. The
   * size follows the same tablet rule as the MAX banner. Load errors are only logged, and the
   * container then stays empty.
   */
  private void loadFacebookBanner(ViewGroup container) {
    container.removeAllViews();
    String id = prefs.getString("facebookBannerAdId", null);
    if (id == null || id.length() < 1) {
      id = Constants.FACEBOOK_BANNER_AD_ID;
    }
    boolean isTablet = AppLovinSdkUtils.isTablet(activity);
    AdSize fbAdSize = isTablet ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50;
    facebookBanner = new AdView(activity, id, fbAdSize);
    AdListener adListener = new AdListener() {
      @Override
      public void onError(Ad ad, AdError adError) {
        Logger.error(TAG, "Load Facebook Banner Error: " + adError.getErrorMessage() + ", code=" + adError.getErrorCode());
      }

      @Override
      public void onAdLoaded(Ad ad) {
        // The parent check stops a later load from adding the same view twice, which Android
        // rejects because a view can have only one parent.
        if (facebookBanner.getParent() == null) container.addView(facebookBanner);
      }

      @Override
      public void onAdClicked(Ad ad) {
      }

      @Override
      public void onLoggingImpression(Ad ad) {
      }
    };
    facebookBanner.loadAd(facebookBanner.buildLoadAdConfig().withAdListener(adListener).build());
  }

  /**
   * If createBanner gives null, no listener is set, nothing loads and the cleared container stays
   * empty.
   */
  private void loadIronSourceBanner(ViewGroup container) {
    container.removeAllViews();
    ironSourceBanner = IronSource.createBanner(activity, ISBannerSize.SMART);
    if (ironSourceBanner != null) {
      ironSourceBanner.setBannerListener(new BannerListener() {
        @Override
        public void onBannerAdLoaded() {
          Logger.verbose(TAG, "onBannerAdLoaded");
          // Called after a banner ad has been successfully loaded
          FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
          if (ironSourceBanner.getParent() == null) container.addView(ironSourceBanner, layoutParams);
        }

        @Override
        public void onBannerAdLoadFailed(IronSourceError error) {
          Logger.verbose(TAG, "onBannerAdLoadFailed " + error);
        }

        @Override
        public void onBannerAdClicked() {
          Logger.verbose(TAG, "onBannerAdClicked");
        }

        @Override
        public void onBannerAdScreenPresented() {
          Logger.verbose(TAG, "onBannerAdScreenPresented");
        }

        @Override
        public void onBannerAdScreenDismissed() {
          Logger.verbose(TAG, "onBannerAdScreenDismissed");
        }

        @Override
        public void onBannerAdLeftApplication() {
          Logger.verbose(TAG, "onBannerAdLeftApplication");
        }
      });
      IronSource.loadBanner(ironSourceBanner);
    }
  }

  /**
   * Passed to initializeSdk as the completion callback. It does nothing, so no step here waits for
   * AppLovin to finish starting.
   */
  private static void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
  }

  /**
   * Reads the native ads manager held by App, so every AdManager instance sees the same one.
   */
  public static NativeAdsManager getNativeAdsManager() {
    return App.getInstance().getNativeAdsManager();
  }

  /**
   * Must be called from the Activity's onPause, and onResume from its onResume, because IronSource
   * tracks the Activity lifecycle this way.
   */
  public void onPause(final Activity activity) {
    IronSource.onPause(activity);
  }

  public void onResume(final Activity activity) {
    IronSource.onResume(activity);
  }

  /**
   * Only a manager created by loadNativeAds reports here, and it reports to the AdManager instance
   * that created it.
   */
  public interface NativeListener {
    void onError();

    void onLoaded();
  }


  /**
   * onAdLoaded fires when the chosen network or the Unity fallback has an interstitial ready.
   * onAdFailed comes only from the Unity path, when Unity is disabled or fails to load. onAdClosed
   * fires after an interstitial is dismissed or fails to show.
   */
  public interface AdCallback {
    void onAdFailed();

    void onAdClosed();

    void onAdLoaded();
  }

  public void setSkipReward(boolean b) {
    skipReward = b;
  }

  public void setNativeListener(NativeListener listener) {
    this.nativeListener = listener;
  }

  /**
   * Read at the moment each listener fires, so replacing it redirects the results of loads already
   * in flight. Setting it to null silences them.
   */
  private AdCallback adCallback;

  public void setAdCallback(AdCallback callback) {
    adCallback = callback;
  }

  /**
   * Destroys any earlier MAX interstitial, then builds a new one. Its listener forwards a
   * successful load, falls back to Unity when loading fails, and reports when the ad closes.
   */
  private void loadMaxInterstitial() {
    destroyMaxInterstitial();
    maxInterstitial = new MaxInterstitialAd(Constants.MAX_INTERSTITIAL_AD_UNIT_ID, activity);
    MaxAdListener listener = new MaxAdListener() {
      @Override
      public void onAdLoadFailed(String adUnitId, MaxError error) {
        Logger.error(TAG, "MAX error: " + error + ", unit=" + adUnitId);
        loadUnityInterstitial();
      }

      @Override
      public void onAdLoaded(MaxAd ad) {
        if (adCallback != null) adCallback.onAdLoaded();
      }

      @Override
      public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // A display failure starts a new load on the same object and tells the caller the ad
        // closed, so a flow waiting on onAdClosed can go on.
        maxInterstitial.loadAd();
        if (adCallback != null) adCallback.onAdClosed();
      }

      @Override
      public void onAdDisplayed(MaxAd ad) {

      }

      @Override
      public void onAdHidden(MaxAd ad) {
        // onInterstitialFinished is skipped when skipReward is set. onAdClosed is sent in both
        // cases.
        if (!skipReward) {
          App.getInstance().onInterstitialFinished();
        }
        if (adCallback != null) adCallback.onAdClosed();
      }

      @Override
      public void onAdClicked(MaxAd ad) {

      }
    };
    maxInterstitial.setListener(listener);
    maxInterstitial.loadAd();
  }

  /**
   * The stored facebookPopupAdId wins over the constant unless it is null or empty. Any previous
   * Facebook interstitial is destroyed before the new one replaces it.
   */
  private void loadFacebookInterstitial() {
    String id = prefs.getString("facebookPopupAdId", null);
    if (id == null || id.length() < 1) {
      id = Constants.FACEBOOK_INTERSTITIAL_AD_ID;
    }
    if (facebookInterstitial != null) {
      facebookInterstitial.destroy();
    }
    facebookInterstitial = new InterstitialAd(activity, id);
    InterstitialAdListener listener = new InterstitialAdListener() {
      @Override
      public void onInterstitialDisplayed(Ad ad) {

      }

      @Override
      public void onInterstitialDismissed(Ad ad) {
        if (!skipReward) {
          App.getInstance().onInterstitialFinished();
        }
        if (adCallback != null) adCallback.onAdClosed();
      }

      @Override
      public void onError(Ad ad, AdError adError) {
        // Interstitial ad failed to load
        Logger.error(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
        // A Facebook error hands over to the Unity fallback, so its result reaches adCallback
        // instead.
        loadUnityInterstitial();
      }

      @Override
      public void onAdLoaded(Ad ad) {
        if (adCallback != null) adCallback.onAdLoaded();
      }

      @Override
      public void onAdClicked(Ad ad) {
      }

      @Override
      public void onLoggingImpression(Ad ad) {
      }
    };
    facebookInterstitial.loadAd(facebookInterstitial.buildLoadAdConfig().withAdListener(listener).build());
  }

  /**
   * Creates the shared NativeAdsManager on first use and stores it in App, so later calls and
   * isNativeAdLoaded reuse it. Returns true only when it starts a load, and false when the shared
   * manager already holds loaded ads.
   */
  private boolean loadNativeAds() {
    NativeAdsManager nativeAdsManager = App.getInstance().getNativeAdsManager();
    if (nativeAdsManager == null) {
      String id = prefs.getString("facebookNativeAdId", null);
      if (id == null || id.length() < 1) {
        id = Constants.FACEBOOK_NATIVE_AD_ID;
      }
      // The third argument is the number of ads requested in one load.
      nativeAdsManager = new NativeAdsManager(activity, id, 4);
      nativeAdsManager.setListener(new NativeAdsManager.Listener() {
        @Override
        public void onAdError(AdError adError) {
          Logger.debug(TAG, "mNativeAdsManager, onAdError, code=" + adError.getErrorCode() + ", errMsg=" + adError.getErrorMessage());
          if (nativeListener != null) nativeListener.onError();
        }

        @Override
        public void onAdsLoaded() {
          Logger.debug(TAG, "mNativeAdsManager, onAdsLoaded");
          if (nativeListener != null) nativeListener.onLoaded();
        }
      });
      App.getInstance().setNativeAdsManager(nativeAdsManager);
    }
    if (!nativeAdsManager.isLoaded()) {
      nativeAdsManager.loadAds();
      return true;
    }
    return false;
  }

  /**
   * The listener is set globally on IronSource, so it replaces any listener set earlier. It
   * removes itself when the ad closes.
   */
  private void loadIronSourceInterstitial() {
    IronSource.setInterstitialListener(new InterstitialListener() {
      @Override
      public void onInterstitialAdReady() {
        if (adCallback != null) adCallback.onAdLoaded();
      }

      @Override
      public void onInterstitialAdLoadFailed(IronSourceError error) {
        Logger.error(TAG, "Load iron failed: " + error);
        loadUnityInterstitial();
      }

      @Override
      public void onInterstitialAdOpened() {

      }

      @Override
      public void onInterstitialAdClosed() {
        // The listener is dropped once the ad closes, and the next loadIronSourceInterstitial sets
        // a fresh one.
        IronSource.removeInterstitialListener();
        if (!skipReward) {
          App.getInstance().onInterstitialFinished();
        }
        if (adCallback != null) adCallback.onAdClosed();
      }

      @Override
      public void onInterstitialAdShowSucceeded() {

      }

      @Override
      public void onInterstitialAdShowFailed(IronSourceError error) {
        if (adCallback != null) adCallback.onAdClosed();
      }

      @Override
      public void onInterstitialAdClicked() {

      }
    });
    IronSource.loadInterstitial();
  }

  /**
   * Serves as the fallback for the other interstitial networks and as the direct path for channel
   * 3. If App reports Unity disabled, it sends onAdFailed at once. If the placement is already
   * READY, it sends onAdLoaded without loading. Otherwise it loads the placement and reports the
   * result.
   */
  private void loadUnityInterstitial() {
    try {
      if (App.getInstance().isUnityAdsDisabled()) {
        if (adCallback != null) {
          adCallback.onAdFailed();
        }
        return;
      }
      if (UnityAds.getPlacementState(Constants.UNITY_PLACEMENT_ID) != UnityAds.PlacementState.READY) {
        UnityAds.load(Constants.UNITY_PLACEMENT_ID, new IUnityAdsLoadListener() {
          @Override
          public void onUnityAdsAdLoaded(String placementId) {
            Logger.debug(TAG, "UnityAds.onUnityAdsAdLoaded: " + placementId);
            if (adCallback != null) {
              adCallback.onAdLoaded();
            }
          }

          @Override
          public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError unityAdsLoadError, String message) {
            Logger.debug(TAG, "UnityAds.onUnityAdsFailedToLoad: " + placementId + ", err=" + unityAdsLoadError);
            if (adCallback != null) {
              adCallback.onAdFailed();
            }
          }
        });
      } else {
        Logger.debug(TAG, "UnityAds.PlacementState.READY");
        if (adCallback != null) {
          adCallback.onAdLoaded();
        }
      }
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }
  }

  /**
   * Returns false without showing anything in TV or car UI mode, or when App refuses. Otherwise it
   * shows the first ready ad in a fixed order, Facebook, MAX, IronSource, Unity, whatever the
   * current channel is. For example, with channel 2 and a Facebook ad still loaded from an earlier
   * channel 0 load, the Facebook ad is shown. True means a show call was made, and the close
   * arrives later through the listeners.
   */
  public boolean showInterstitial() {
    UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
    if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION ||
            uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR ||
            !App.getInstance().canShowInterstitial()) return false;
    try {
      // A Facebook ad that is loaded but invalidated is skipped.
      if (facebookInterstitial != null && facebookInterstitial.isAdLoaded() && !facebookInterstitial.isAdInvalidated()) {
        facebookInterstitial.show();
        return true;
      }
      if (maxInterstitial != null && maxInterstitial.isReady()) {
        maxInterstitial.showAd();
        return true;
      }
      if (IronSource.isInterstitialReady()) {
        IronSource.showInterstitial();
        return true;
      }
      if (UnityAds.getPlacementState(Constants.UNITY_PLACEMENT_ID) == UnityAds.PlacementState.READY) {
        UnityAds.show(activity, Constants.UNITY_PLACEMENT_ID, new IUnityAdsShowListener() {
          @Override
          public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError unityAdsShowError, String message) {
            if (adCallback != null) adCallback.onAdClosed();
          }

          @Override
          public void onUnityAdsShowStart(String placementId) {
          }

          @Override
          public void onUnityAdsShowClick(String placementId) {
          }

          @Override
          public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
            Logger.debug(TAG, "onUnityAdsShowComplete, s=" + placementId + ", state=" + unityAdsShowCompletionState);
            if (!skipReward) {
              App.getInstance().onInterstitialFinished();
            }
            if (adCallback != null) adCallback.onAdClosed();
          }
        });
        return true;
      }
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }
    return false;
  }

  // Channels: 0 = Facebook, 1 = IronSource, 2 = AppLovin MAX
  public void loadBanner(ViewGroup viewGroup) {
    // The banners of an earlier call stop refreshing before new ones are made.
    destroyBanners();
    // Any channel other than 0, 1 or 2, including 3, leaves the container as it was, holding its
    // already destroyed banner.
    int bannerChannel = App.getInstance().getAdChannel();
    if (bannerChannel == 2) {
      loadMaxBanner(viewGroup);
      return;
    } else if (bannerChannel == 1) {
      loadIronSourceBanner(viewGroup);
      return;
    } else if (bannerChannel == 0) {
      loadFacebookBanner(viewGroup);
      return;
    }
  }

  /**
   * Drops App's shared manager so the next loadNativeAds creates a new one, whose listener reports
   * to the AdManager that made that call.
   */
  public void clearNativeAdsManager() {
    App.getInstance().setNativeAdsManager(null);
  }

  /**
   * Destroys each banner this instance created but keeps the references and leaves the views
   * inside their containers.
   */
  public void destroyBanners() {
    if (ironSourceBanner != null) {
      // Destroy the banner
      IronSource.destroyBanner(ironSourceBanner);
    }
    if (facebookBanner != null) {
      facebookBanner.destroy();
    }
    if (maxBanner != null) {
      maxBanner.destroy();
    }
  }

  /**
   * The field still points at the destroyed object afterwards. loadMaxInterstitial replaces it
   * right after calling this.
   */
  public void destroyMaxInterstitial() {
    if (maxInterstitial != null) {
      maxInterstitial.destroy();
    }
  }

  /**
   * False when App holds no manager, as before the first loadNativeAds or after
   * clearNativeAdsManager.
   */
  public boolean isNativeAdLoaded() {
    NativeAdsManager nativeAdsManager = App.getInstance().getNativeAdsManager();
    return nativeAdsManager != null && nativeAdsManager.isLoaded();
  }

  // Channels: 0 = Facebook, 1 = IronSource, 2 = AppLovin MAX, 3 = Unity
  public void loadInterstitial() {
    // Channel values outside 0 to 3 start no load and fire no callback.
    int channel = App.getInstance().getAdChannel();
    if (channel == 0) {
      loadFacebookInterstitial();
      return;
    } else if (channel == 2) {
      loadMaxInterstitial();
      return;
    } else if (channel == 1) {
      loadIronSourceInterstitial();
      return;
    } else if (channel == 3) {
      loadUnityInterstitial();
      return;
    }
  }

  /**
   * Native ads load only on channel 0. Any other channel returns false without loading, the same
   * result as when ads are already loaded.
   */
  public boolean preloadNativeAds() {
    int channelNative = App.getInstance().getAdChannel();
    if (channelNative == 0) {
      return loadNativeAds();
    }
    return false;
  }

}
