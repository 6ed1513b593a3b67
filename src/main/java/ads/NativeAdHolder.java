/*
 * Keeps the views of one native ad row so an adapter can bind an ad without looking them up again.
 * The constructor finds every child once by id under the given layout, which also becomes the
 * row's itemView. A field is null when the layout has no view with that id.
 */
package ads;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.brinotra.tivinet.R;

/**
 * Row holder for a native ad inflated from f_native_ad_unit, whose root is the NativeAdLayout.
 */
public class NativeAdHolder extends RecyclerView.ViewHolder {
    public NativeAdLayout nativeAdLayout;
    public ViewGroup adChoicesContainer;
    public MediaView mediaView;
    /**
     * iconView is typed MediaView like mediaView, so the layout must declare that id as a
     * MediaView or the assignment fails with a ClassCastException.
     */
    public MediaView iconView;
    public TextView advertiserView;
    public TextView bodyView;
    public TextView socialContextView;
    public TextView sponsoredView;
    public TextView callToActionView;

    public NativeAdHolder(NativeAdLayout adLayout) {
        super(adLayout);
        nativeAdLayout = adLayout;
        adChoicesContainer = adLayout.findViewById(R.id.ad_choices_container);
        mediaView = adLayout.findViewById(R.id.native_ad_media);
        iconView = adLayout.findViewById(R.id.native_ad_icon);
        // The title view is kept as advertiserView; binding code reads it under that name.
        advertiserView = adLayout.findViewById(R.id.native_ad_title);
        bodyView = adLayout.findViewById(R.id.native_ad_body);
        socialContextView = adLayout.findViewById(R.id.native_ad_social_context);
        sponsoredView = adLayout.findViewById(R.id.native_ad_sponsored_label);
        callToActionView = adLayout.findViewById(R.id.native_ad_call_to_action);
    }
}
