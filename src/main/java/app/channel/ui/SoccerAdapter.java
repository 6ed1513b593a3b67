/*
 * Lists SoccerChannel matches in item_soccer_match rows. Once the native ads manager reports
 * loaded, a native ad row is placed at positions 0, 10, 20 and so on. getItemCount,
 * getItemViewType and onBindViewHolder share that layout: ad rows are type 1, and a match row maps
 * its position back to a match index by subtracting the ad slots before it. Ads fetched from the
 * manager are cached in nativeAds and read by slot number. Alarm and row taps go to the
 * SoccerListener, and a null listener makes them no-ops.
 */
package app.channel.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdsManager;
import com.brinotra.tivinet.R;
import com.brinotra.tvonline.model.SoccerChannel;

import java.util.ArrayList;
import java.util.List;

import ads.NativeAdHolder;
import app.util.Logger;
import app.network.AdManager;
import app.network.ImageLoader;

public class SoccerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<SoccerChannel> channels;
    private final List<NativeAd> nativeAds;
    private final Activity activity;
    /**
     * Taken once from AdManager at construction. Each use checks it for null, and ad rows appear
     * only while it reports isLoaded.
     */
    private final NativeAdsManager adsManager;
    private final LayoutInflater inflater;
    private final SoccerListener listener;

    public SoccerAdapter(Activity activity, List<SoccerChannel> channels, SoccerListener listener) {
        this.channels = channels;
        this.activity = activity;
        adsManager = AdManager.getNativeAdsManager();
        inflater = LayoutInflater.from(activity);
        this.listener = listener;
        nativeAds = new ArrayList<>();
    }

    private void onAlarmClicked(SoccerChannel channel, View view) {
        if (listener != null) {
            listener.onAlarmSet(channel);
        }
    }

    private void onWatchClicked(SoccerChannel channel, View view) {
        if (listener != null) {
            listener.onChannelWatch(channel);
        }
    }

    /**
     * A tap on the row body calls onChannelWatch, the same callback as the watch button.
     */
    private void onInfoClicked(SoccerChannel channel, View view) {
        if (listener != null) {
            listener.onChannelWatch(channel);
        }
    }

    /**
     * Returns the live list of the ads cached so far.
     */
    public List<NativeAd> getNativeAds() {
        // Entries are appended as ad rows are first bound, so the list grows over time.
        return nativeAds;
    }

    @Override
    public int getItemCount() {
        // Every block of ten rows holds one ad slot and nine matches: 25 matches give 28 rows.
        if (adsManager != null && adsManager.isLoaded()) {
            return channels.size() + (channels.size() + 8) / 9;
        }
        return channels.size();
    }

    // Every tenth position shows a native ad once the ads are loaded.
    @Override
    public int getItemViewType(int position) {
        if (adsManager != null && adsManager.isLoaded() && position % 10 == 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        int viewType = viewHolder.getItemViewType();
        if (viewType == 1) {
            NativeAd ad = null;
            // Slot k reads cache index k, so position 20 reads index 2. If the cache is shorter,
            // the next ad comes from the manager and is appended only when it has not been
            // invalidated; otherwise a debug message is logged.
            if (nativeAds.size() > i / 10) {
                ad = nativeAds.get(i / 10);
            } else if (adsManager != null) {
                ad = adsManager.nextNativeAd();
                if (!ad.isAdInvalidated()) {
                    nativeAds.add(ad);
                } else {
                    Logger.d(SoccerAdapter.class.getSimpleName(), "Ad is invalidated!");
                }
            }

            NativeAdHolder adHolder = (NativeAdHolder) viewHolder;
            // Clears any ad-choices icon a recycled holder may still carry, so only the current
            // ad's icon is shown and a null ad leaves the container empty.
            adHolder.adChoicesContainer.removeAllViews();

            if (ad != null) {
                adHolder.advertiserView.setText(ad.getAdvertiserName());
                adHolder.bodyView.setText(ad.getAdBodyText());
                adHolder.socialContextView.setText(ad.getAdSocialContext());
                adHolder.sponsoredView.setText(R.string.sponsored);
                adHolder.callToActionView.setText(ad.getAdCallToAction());
                adHolder.callToActionView.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);

                // Add adChoices icon
                AdOptionsView adOptionsView = new AdOptionsView(activity, ad, adHolder.nativeAdLayout);
                adHolder.adChoicesContainer.addView(adOptionsView, 0);

                // Register the icon, media and call-to-action views to listen for clicks.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(adHolder.iconView);
                clickableViews.add(adHolder.mediaView);
                clickableViews.add(adHolder.callToActionView);

                ad.registerViewForInteraction(adHolder.nativeAdLayout, adHolder.mediaView, adHolder.iconView, clickableViews);
            }
        } else {
            SoccerHolder holder = (SoccerHolder) viewHolder;
            int pos = i;
            // Skip the ad slots that come before this position.
            if (adsManager != null && adsManager.isLoaded()) {
                // Maps a row to its match index. Position 1 gives 0, 9 gives 8, and 11 gives 11 -
                // 1 - 1 = 9, so rows 1 to 9 and 11 to 19 cover matches 0 to 17 around the ad at
                // 10.
                pos = pos - i / 10 - 1;
            }
            // Clamps the index to 0 .. size - 1, so a position beyond the mapped rows shows the
            // last match instead of reading past the list.
            if (pos >= channels.size()) {
                pos = channels.size() - 1;
            } else if (pos < 0) {
                pos = 0;
            }
            final SoccerChannel channel = channels.get(pos);
            ImageLoader.load(activity, holder.flag1View, channel.flag1);
            ImageLoader.load(activity, holder.flag2View, channel.flag2);
            holder.team2View.setText(channel.team2);
            holder.team1View.setText(channel.team1);
            holder.timeView.setText(channel.time);
            holder.leagueView.setText(channel.league);
            // Listeners are reassigned on every bind, so a recycled row acts on the match it
            // currently shows.
            holder.alarmView.setOnClickListener(v -> onAlarmClicked(channel, v));
            holder.watchView.setOnClickListener(v -> onWatchClicked(channel, v));
            holder.root.setOnClickListener(v -> onInfoClicked(channel, v));

            // Any nonzero alarmId counts as an alarm being set.
            if (channel.alarmId != 0) {
                holder.alarmView.setText(R.string.remove_alarm);
            } else {
                holder.alarmView.setText(R.string.set_alarm);
            }

            // The drawable is cleared explicitly in the else branch, so a recycled row that showed
            // a hot match does not keep the fire icon.
            if (channel.hot) {
                holder.leagueView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fire, 0, 0, 0);
            } else {
                holder.leagueView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // The watch button is hidden on every match row; onChannelWatch is still reached
            // through a row tap.
            holder.watchView.setVisibility(View.GONE);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            // The inflated root is cast to NativeAdLayout, so the f_native_ad_unit layout must
            // have that view as its root.
            NativeAdLayout adLayout = (NativeAdLayout) inflater.inflate(R.layout.f_native_ad_unit, parent, false);
            return new NativeAdHolder(adLayout);
        } else {
            View v = inflater.inflate(R.layout.item_soccer_match, parent, false);
            return new SoccerHolder(v);
        }
    }

    private static class SoccerHolder extends RecyclerView.ViewHolder {

        View root;
        ImageView flag1View;
        TextView team1View;
        ImageView flag2View;
        TextView team2View;
        TextView timeView;
        TextView leagueView;
        TextView alarmView;
        TextView watchView;

        SoccerHolder(final View itemView) {
            super(itemView);
            root = itemView;
            flag1View = itemView.findViewById(R.id.flag1View);
            team1View = itemView.findViewById(R.id.team1View);
            flag2View = itemView.findViewById(R.id.flag2View);
            team2View = itemView.findViewById(R.id.team2View);
            timeView = itemView.findViewById(R.id.timeView);
            leagueView = itemView.findViewById(R.id.leagueView);
            alarmView = itemView.findViewById(R.id.alarmView);
            watchView = itemView.findViewById(R.id.watchView);
        }
    }

    /**
     * Receives the tapped match: onAlarmSet for the alarm button, and onChannelWatch for the watch
     * button and for the row itself.
     */
    public interface SoccerListener {
        void onAlarmSet(SoccerChannel channel);

        void onChannelWatch(SoccerChannel channel);
    }
}
