/*
 * Shows channels in a RecyclerView as one flat list of TiviChannel rows, where a header is a
 * TiviChannel whose categoryId is negative. buildRows sorts the input by category and puts a
 * header before each category. It also prepends a favorites block, rebuilt from the channel IDs
 * saved in SharedPreferences. Long clicks and setFavorite add or remove favorites, keeping
 * favoriteIds, favorites, rows and sections in step; long clicks also write the IDs back. Header
 * rows may show a native ad from com.facebook.ads, taken from a small pool and cached by row
 * position. Tapping a channel starts VideoScheduleActivity and then notifies the listener.
 */
package app.channel.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdsManager;
import com.brinotra.tivinet.R;
import com.brinotra.tvonline.App;
import com.brinotra.tvonline.activity.VideoScheduleActivity;
import com.brinotra.tvonline.activity.ViewActivity;
import com.brinotra.tvonline.model.SoccerChannel;
import com.brinotra.tvonline.model.TiviChannel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import app.channels.ChannelLoader;
import app.network.AdManager;
import app.network.ConfigUtils;
import app.network.DateParser;
import app.network.ImageLoader;
import app.util.Logger;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {
    /**
     * Log tag passed to Logger.d in bindAdView.
     */
    private static final String TAG = "o";
    /**
     * Flat display list: each header is followed by its channels, with the favorites block (header
     * -100 plus copies) first when it has entries.
     */
    private List<TiviChannel> rows = new ArrayList();
    /**
     * Header rows only, returned by getSections after a possible reorder.
     */
    private List<TiviChannel> sections = new ArrayList();
    /**
     * Copies of favorite channels, separate objects from those in the category sections, so one
     * channel can appear twice in rows.
     */
    private List<TiviChannel> favorites = new ArrayList();
    private Activity activity;
    private LayoutInflater inflater;
    private ChannelSelectListener listener;
    private String userAgent;
    private SharedPreferences prefs;
    /**
     * Channel IDs stored under "favoriteChannels"; written back to prefs on every long click.
     */
    private Set<String> favoriteIds;
    private NativeAdsManager adsManager;
    /**
     * Pool of at most five ads fetched from adsManager; once it holds five, headers reuse a random
     * entry.
     */
    private List<NativeAd> loadedAds;
    /**
     * Ad last shown at each header position, so rebinding that position shows the same ad instead
     * of fetching a new one.
     */
    private HashMap<Integer, NativeAd> nativeAds = new HashMap<Integer, NativeAd>();

    public ChannelAdapter(Activity activity, List<TiviChannel> channels) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        // Load favorite channels from preference
        prefs = activity.getSharedPreferences("channelPref", Context.MODE_PRIVATE);
        // The empty default comes back when the key is missing; buildRows then replaces this set
        // with a copy, because a set returned by SharedPreferences must not be modified.
        favoriteIds = prefs.getStringSet("favoriteChannels", new HashSet<String>());
        if (favoriteIds == null) {
            favoriteIds = new HashSet<String>();
        }
        buildRows(channels);
        // Load ads
        adsManager = AdManager.getNativeAdsManager();
        loadedAds = new ArrayList<>();
    }

    /**
     * Inserts a copy at the top of the favorites block, first creating the favorites header
     * (categoryId -100) if row 0 is not that header. For example rows [H-1, a] become [H-100, a',
     * H-1, a]. Nothing here prevents a duplicate, so callers check the ID first.
     */
    private void addFavorite(TiviChannel channel) {
        favoriteIds.add(channel.id);
        // Hard copy
        TiviChannel ch = new TiviChannel();
        ch.copyFrom(channel);

        // Index 0 in favorites matches row index 1, so both lists keep the same order.
        favorites.add(0, ch);

        if (rows.size() <= 0 || rows.get(0).categoryId != -100) {
            // Add favorite section header
            TiviChannel header = new TiviChannel();
            header.categoryId = -100;
            header.name = activity.getString(R.string.favorite_channels);
            rows.add(0, header);
            // Update sections
            sections.add(0, header);
        }
        // Add to row
        rows.add(1, ch);

        // Full refresh, because one or two rows were inserted before every existing position.
        this.notifyDataSetChanged();
        Toast.makeText(activity, android.R.string.ok, Toast.LENGTH_SHORT).show();
    }

    /**
     * Example: categoryIds 3, 1, 3 sort to 1, 3, 3 and give rows [H-1, ch1, H-3, ch3a, ch3b]; with
     * one saved favorite the rows become [H-100, copy, H-1, ...].
     */
    private void buildRows(List<TiviChannel> channels) {
        // Sort rows by type
        Collections.sort(channels, (ch1, ch2) -> compareChannels(ch1, ch2));

        sections.clear();
        this.rows.clear();
        int size = channels.size();
        TiviChannel section = null;
        TiviChannel ch = null;
        boolean isSection = false;

        // Insert a section header before each new type
        for (int i = 0; i < size; i++) {
            ch = channels.get(i);
            // A header starts wherever the category differs from the previous channel; this works
            // only because the sort has grouped equal IDs together.
            isSection = (i == 0) || (channels.get(i - 1).categoryId != ch.categoryId);
            if (isSection) {
                section = new TiviChannel();
                // Negating the ID is what lets isHeader recognise the row, for positive category
                // IDs.
                section.categoryId = -ch.categoryId;
                section.name = ch.category;
                // Add row
                this.rows.add(section);
                // Add sections
                sections.add(section);
            }
            // Add channel
            this.rows.add(ch);
        }

        // Favorite channels
        favorites.clear();

        // Works on a fresh copy, so later add and remove calls never modify the set held by
        // SharedPreferences.
        favoriteIds = new HashSet<>(prefs.getStringSet("favoriteChannels", new HashSet<>()));
        if (favoriteIds.size() > 0) {
            // Each saved ID is matched against every channel. IDs with no match are not displayed
            // but stay in favoriteIds, and an ID present twice in channels yields two copies.
            // Favorites follow HashSet iteration order.
            for (String fav : favoriteIds) {
                for (TiviChannel tv : channels) {
                    if (tv.id.equals(fav)) {
                        // Hard copy
                        ch = new TiviChannel();
                        ch.copyFrom(tv);

                        favorites.add(ch);
                    }
                }
            }
        }

        // Check for favorite channels
        int favSize = favorites.size();
        // Unlike addFavorite, this does not add the favorites header to sections.
        if (favSize > 0) {
            // Add favorite section header
            section = new TiviChannel();
            section.categoryId = -100;
            section.name = activity.getString(R.string.favorite_channels);
            this.rows.add(0, section);

            // Add favorite channels
            for (int i = favSize - 1; i >= 0; i--) {
                this.rows.add(1, favorites.get(i));
            }
        }
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parentView, int viewType) {
        View view = null;
        // viewType comes from getItemViewType: 0 inflates the header layout and 1 the channel item
        // layout.
        if (viewType == 0) {
            // Header
            view = inflater.inflate(R.layout.auto_fit_header, parentView, false);
        } else {
            view = inflater.inflate(R.layout.item_channel, parentView, false);
        }

        return new ChannelViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        return (isHeader(position)) ? 0 : 1;
    }

    /**
     * Decided only by sign, so any row with a negative categoryId is laid out and bound as a
     * header.
     */
    public boolean isHeader(int position) {
        return rows.get(position).categoryId < 0;
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        final TiviChannel channel = rows.get(position);

        if (isHeader(position)) {
            holder.headerTitle.setText(channel.name);
            // Show/Hide ads layout
			bindAdView(holder, position);

        } else {
            // Hidden first so a recycled view does not keep a spinner; onStart shows it again
            // while the logo loads.
            holder.progressBar.setVisibility(View.GONE);
            // Load logo
            ImageLoader.loadImage(activity, holder.logoView,
                channel.icon, null, R.mipmap.ic_launcher, true, new ImageLoader.LoadListener() {
                    @Override
                    public void onStart() {
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {
                        // On failure of the primary icon, the secondary icon2 is tried, if it is
                        // set.
                        String iconUrl = channel.icon2;
                        if (iconUrl != null && iconUrl.length() > 0) {
                            try {
                                // The value ConfigUtils.getSource derives from the primary icon is
                                // passed as the fourth loader argument. A null icon throws here,
                                // and the catch below hides the progress bar.
                                String src = ConfigUtils.getSource(channel.icon.trim());
                                String logo = channel.icon2;
                                // A relative path gets a host prefix, for example "logos/x.png"
                                // becomes hostname + "/logos/x.png". A missing hostname is built
                                // from the default host and stored in App, so later binds reuse
                                // it.
                                if (!logo.startsWith("http://") && !logo.startsWith("https://")) {
                                    try {
                                        String hostname = App.getInstance().getHostname();
                                        if (hostname == null || hostname.length() < 1) {
                                            hostname = ConfigUtils.buildHost("", ConfigUtils.getDefaultHost());
                                            App.getInstance().setHostname(hostname);
                                        }
                                        logo = hostname.concat("/").concat(logo);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                                ImageLoader.loadImage(activity, holder.logoView,
                                    logo, src, R.mipmap.ic_launcher, true, new ImageLoader.LoadListener() {
                                        @Override
                                        public void onStart() {

                                        }

                                        @Override
                                        public void onError() {
                                            holder.progressBar.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onSuccess() {
                                            holder.progressBar.setVisibility(View.GONE);
                                        }
                                    });
                            } catch (Throwable e) {
                                e.printStackTrace();
                                holder.progressBar.setVisibility(View.GONE);
                            }
                        } else {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                });
            // Both visibility and text are reset, because recycled holders keep the previous
            // channel's values.
            if (channel.showName) {
                holder.channelName.setVisibility(View.VISIBLE);
                holder.channelName.setText(channel.name);
            } else {
                holder.channelName.setVisibility(View.GONE);
                holder.channelName.setText("");
            }
            // Set listener
            holder.channelLayout.setOnClickListener((view) -> onChannelClick(channel, view));
            holder.channelLayout.setOnLongClickListener((view) -> onChannelLongClick(channel, view));
        }
    }

    private void onChannelClick(TiviChannel channel, View view) {
        if (channel instanceof SoccerChannel) {
            String scheduledTime = ((SoccerChannel) channel).time;
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            // A match time that ends with none of the previous, current or next year gets "/" plus
            // the current year appended before parsing.
            if (scheduledTime != null && (!scheduledTime.endsWith("" + year) &&
                !scheduledTime.endsWith("" + (year + 1)) &&
                !scheduledTime.endsWith("" + (year - 1)))) {
                scheduledTime = scheduledTime + "/" + year;
            }
            Date at = DateParser.parse(scheduledTime);
            // Only a parsed time in the future blocks playback; a null or unparseable time lets
            // the click go on.
            if (at != null && at.getTime() > System.currentTimeMillis()) {
                Toast.makeText(activity.getApplicationContext(), R.string.soccer_match_not_starting_msg,
                    Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Intent intent = new Intent(activity, ViewActivity.class);
        ChannelLoader.needsFirstLoad();

        intent = new Intent(activity, VideoScheduleActivity.class);
        intent.putExtra("channel", channel);
        intent.putExtra("userAgent", this.userAgent);
        // Request code 99 returns its result to the hosting activity's onActivityResult.
        activity.startActivityForResult(intent, 99);

        // Notify listener
        if (this.listener != null) {
            // Notify listeners
            this.listener.onChannelSelected(channel);
        }
    }

    /**
     * Toggles a favorite. The clicked object is removed if favorites.contains finds it, otherwise
     * it is added only if no favorite has the same ID, ignoring case. A long press on a category
     * row of a channel that is already a favorite can therefore leave favorites unchanged.
     */
    private boolean onChannelLongClick(TiviChannel ch, View view) {
        boolean isFav = false;
        // Check channel is on favorite
        for (TiviChannel channel : favorites) {
            if (channel.id.equalsIgnoreCase(ch.id)) {
                isFav = true;
                break;
            }
        }

        if (favorites.contains(ch)) {
            // Remove channel from favorite
            removeFavorite(ch);
        } else if (!isFav) {
            // Add channel to favorites
            addFavorite(ch);
        }
        // Save channels
        prefs.edit().remove("favoriteChannels").apply();
        prefs.edit().putStringSet("favoriteChannels", this.favoriteIds).apply();

        // Returning true consumes the long press, so the normal click handler does not also fire.
        return true;
    }

    /**
     * Add channel to or remove it from favorites.
     *
     * @param ch channel to add or remove.
     * @param favorite whether the channel should be a favorite.
     */
    public void setFavorite(TiviChannel ch, boolean favorite) {
        boolean isFav = false;
        // Check channel is on favorite
        for (TiviChannel channel : favorites) {
            if (channel.id.equalsIgnoreCase(ch.id)) {
                isFav = true;
                // Switches to the stored copy, so removeFavorite removes that object from
                // favorites and rows rather than the caller's instance. Unlike onChannelLongClick,
                // this method does not write favoriteIds to preferences.
                ch = channel;
                break;
            }
        }

        if (favorite && !isFav) {
            // Add channel to favorites
            addFavorite(ch);
        } else if (!favorite && isFav) {
            // Remove channel from favorites
            removeFavorite(ch);
        }
    }

    /**
     * Remove channel from favorites.
     *
     * @param ch channel to be removed.
     */
    private void removeFavorite(TiviChannel ch) {
        this.favoriteIds.remove(ch.id);
        this.favorites.remove(ch);
        // rows.remove deletes the first matching row; when ch is one of the favorite copies, that
        // row is in the favorites block at the top.
        this.rows.remove(ch);
        // The favorites header is dropped once its last channel is gone, so no empty section
        // remains.
        if (this.favorites.isEmpty() && rows.size() > 0 && rows.get(0).categoryId == -100) {
            // Remove the empty favorite section header
            sections.remove(rows.remove(0));
        }

        this.notifyDataSetChanged();
    }

    private static int compareChannels(TiviChannel ch1, TiviChannel ch2) {
        // Orders by ascending categoryId: 1 against 3 returns -2, so category 1 comes first.
        return ch1.categoryId - ch2.categoryId;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public List<TiviChannel> getSections() {
        // Moves the header whose categoryId has absolute value 9 to the front. This changes
        // sections in place and returns the live list, not a copy.
        if (sections.size() > 0 && Math.abs(sections.get(0).categoryId) != 9) {
            // Move the section of type 9 to first position
            TiviChannel section = null;

            for (TiviChannel ch : sections) {
                if (Math.abs(ch.categoryId) == 9) {
                    section = ch;
                    break;
                }
            }

            if (section != null) {
                sections.remove(section);
                sections.add(0, section);
            }
        }

        return sections;
    }

    public void setChannels(List<TiviChannel> channels) {
        this.rows.clear();
        adsManager = AdManager.getNativeAdsManager();
        // The ad pool is emptied and the manager fetched again, but nativeAds is kept, so
        // positions that already had an ad keep showing it.
        loadedAds.clear();

        buildRows(channels);
        this.notifyDataSetChanged();
    }

    public void setListener(ChannelSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Set user agent for playback.
     *
     * @param userAgent user agent for playback.
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public static interface ChannelSelectListener {
        public void onChannelSelected(TiviChannel channel);
    }

    private boolean bindAdView(ChannelViewHolder holder, int pos) {
		try {
			FrameLayout adContainer = holder.adContainer;
			if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
            // No ad when another section header follows within 9 rows
            for (int i = pos + 1; i < rows.size() && (i - pos) <= 9; i++) {
                if (rows.get(i).categoryId < 0) {
                    return false;
                }
            }
            // Get or Load ads
            NativeAd data = nativeAds.get(pos);
            if (data == null && adsManager != null) {
                // The first five fetched valid ads fill the pool; a fetched ad that is null or
                // invalidated is logged and not shown.
                if (loadedAds.size() < 5) {
                    // Just load ads
                    data = adsManager.nextNativeAd();
                    if (data != null && !data.isAdInvalidated()) {
                        loadedAds.add(data);
                    } else {
                        Logger.d(TAG, "Ad is invalidated!");
                    }
                } else {
                    // Return random ads
                    int randPos = new Random().nextInt(5);
                    data = loadedAds.get(randPos);
                }
            }
			NativeAdLayout nativeAdLayout = holder.nativeAdLayout;
			if (nativeAdLayout != null) {
                holder.adChoicesContainer.removeAllViews();
                // Only a valid ad is cached for the position and displayed; otherwise the
                // container stays hidden.
                if (data != null && !data.isAdInvalidated()) {
					nativeAds.put(pos, data);
					adContainer.setVisibility(View.VISIBLE);
					holder.adTitle.setText(data.getAdvertiserName());
					holder.adBody.setText(data.getAdBodyText());
					holder.adSocialContext.setText(data.getAdSocialContext());
					holder.adSponsoredLabel.setText(R.string.sponsored);
					holder.adCallToAction.setText(data.getAdCallToAction());
					holder.adCallToAction.setVisibility(data.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
					// Add the AdOptionsView
					AdOptionsView adOptionsView = new AdOptionsView(activity, data, nativeAdLayout);
					holder.adChoicesContainer.addView(adOptionsView, 0);

					// Collect clickable Views in ad
					List<View> clickableViews = new ArrayList<>();
					clickableViews.add(holder.adIcon);
					clickableViews.add(holder.adMedia);
					clickableViews.add(holder.adCallToAction);

					// Add click listener for ad view
					data.registerViewForInteraction(holder.nativeAdLayout,
							holder.adMedia, holder.adIcon, clickableViews);
				}
			}
		} catch (Throwable e) {
			// Any failure leaves the ad hidden without affecting the header; the result is true
			// except for the early return, and onBindViewHolder ignores it.
			e.printStackTrace();
		}

		// Handled
		return true;
	}

    /**
     * Serves both the header and the channel layouts; views absent from the inflated layout stay
     * null, and ad views are looked up only inside an ad layout that contains a nativeAdLayout.
     */
    static class ChannelViewHolder extends RecyclerView.ViewHolder {
        ImageView logoView;
        View progressBar;
        View channelLayout;
        TextView channelName;
        TextView headerTitle;

        FrameLayout adContainer;
        NativeAdLayout nativeAdLayout;
        LinearLayout adChoicesContainer;
        MediaView adMedia;
        MediaView adIcon;
        TextView adTitle;
        TextView adBody;
        TextView adSocialContext;
        TextView adSponsoredLabel;
        Button adCallToAction;

        public ChannelViewHolder(@NonNull View view) {
            super(view);
            logoView = view.findViewById(R.id.imageView);
            headerTitle = view.findViewById(R.id.textView);
            progressBar = view.findViewById(R.id.progressBar);
            channelName = view.findViewById(R.id.channelName);
            channelLayout = view.findViewById(R.id.channelLayout);
            adContainer = view.findViewById(R.id.adLayout);
			if (adContainer != null) {
				nativeAdLayout = adContainer.findViewById(R.id.nativeAdLayout);
				if (nativeAdLayout != null) {
					adMedia = adContainer.findViewById(R.id.native_ad_media);
					adTitle = adContainer.findViewById(R.id.native_ad_title);
					adBody = adContainer.findViewById(R.id.native_ad_body);
					adSocialContext = adContainer.findViewById(R.id.native_ad_social_context);
					adSponsoredLabel = adContainer.findViewById(R.id.native_ad_sponsored_label);
					adCallToAction = adContainer.findViewById(R.id.native_ad_call_to_action);
					adIcon = adContainer.findViewById(R.id.native_ad_icon);
					adChoicesContainer = adContainer.findViewById(R.id.ad_choices_container);
				}
			}
        }
    }
}
