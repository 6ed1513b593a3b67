// Stand-in for the Facebook Audience Network SDK (com.facebook.ads.NativeAdsManager), written for this
// project: loadAds() reports NO_FILL on the main looper; no ad is ever loaded, and nothing is fetched.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAdsManager {
    private Listener listener;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The SDK fetches up to numAdsRequested ads and calls onAdsLoaded on success.
     */
    public void loadAds() {
        Listener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onAdError(AdError.NO_FILL));
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public NativeAd nextNativeAd() {
        return null;
    }

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }
}
