// Stand-in for the Facebook Audience Network SDK (com.facebook.ads.NativeAd), written for this project:
// NativeAdsManager never hands one out, so these members only let the adapters compile.
package com.facebook.ads;

import android.view.View;

import java.util.List;

public class NativeAd implements Ad {
    private NativeAd() {
    }

    public boolean isAdInvalidated() {
        return true;
    }

    /**
     * These getters return null or false here; the SDK's return the loaded ad's text.
     */
    public String getAdvertiserName() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public boolean hasCallToAction() {
        return false;
    }

    public void registerViewForInteraction(View view, MediaView mediaView, MediaView adIconView,
                                           List<View> clickableViews) {
    }
}
