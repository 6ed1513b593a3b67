// Stand-in for the AppLovin MAX SDK (com.applovin.mediation.ads.MaxInterstitialAd), written for this project:
// every load reports no fill on the main looper; the ad is never ready, and nothing is fetched.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

public class MaxInterstitialAd {
    private final String adUnitId;
    private MaxAdListener listener;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        MaxAdListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onAdLoadFailed(adUnitId, MaxError.NO_FILL));
        }
    }

    public boolean isReady() {
        return false;
    }

    /**
     * Does nothing, whereas the SDK displays a loaded interstitial.
     */
    public void showAd() {
    }

    public void destroy() {
    }
}
