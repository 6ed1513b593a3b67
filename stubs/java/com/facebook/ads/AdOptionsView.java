// Stand-in for the Facebook Audience Network SDK (com.facebook.ads.AdOptionsView), written for this project:
// an empty layout.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdOptionsView extends FrameLayout {
    public AdOptionsView(Context context, NativeAd nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }
}
