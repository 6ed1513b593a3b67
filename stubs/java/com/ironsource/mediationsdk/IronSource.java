// Stand-in for the ironSource SDK (com.ironsource.mediationsdk.IronSource), written for this project: every
// load reports no fill on the main looper; no interstitial is ever ready, and no server is contacted.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public class IronSource {
    private static InterstitialListener interstitialListener;

    /**
     * Does nothing; the SDK initializes itself with the app key here.
     */
    public static void init(Activity activity, String appKey) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
        BannerListener l = banner.bannerListener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onBannerAdLoadFailed(IronSourceError.NO_FILL));
        }
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void removeInterstitialListener() {
        interstitialListener = null;
    }

    public static void loadInterstitial() {
        InterstitialListener l = interstitialListener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onInterstitialAdLoadFailed(IronSourceError.NO_FILL));
        }
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    /**
     * Shows nothing and calls no listener, unlike the SDK, which shows a ready interstitial.
     */
    public static void showInterstitial() {
    }
}
