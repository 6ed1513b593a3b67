/*
 * Keeps one process-wide instance, reachable through getInstance and getContext once onCreate has
 * run; before that both return null. It holds state shared across screens: the token, the channel
 * metadata, cached channel lists, endpoint addresses that other code sets, and the interstitial
 * timer. When no metadata is held, it falls back to the copy stored in channelPref, so the ad and
 * token getters still answer after onExit. The fields are plain and unsynchronized.
 */
package com.brinotra.tvonline;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.model.ChannelMetadata;
import com.brinotra.tvonline.model.SoccerChannel;
import com.brinotra.tvonline.model.TiviChannel;
import com.facebook.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.Collection;

import app.data.TokenData;
import app.network.NetworkUtils;

/**
 * The application: holds the endpoints, the token, the metadata and the lists that outlive one
 * activity, and the ad state the AdManager reads.
 */
public class App extends Application {
    /** Interstitials are shown at most once in this many milliseconds. */
    private static final long INTERSTITIAL_PERIOD = 5 * 60 * 1000;

    /**
     * Set in onCreate, which runs before any activity or service; static code that runs earlier
     * sees null.
     */
    private static App instance;

    private TokenData token;
    private ChannelMetadata channelMetadata;
    private NativeAdsManager nativeAdsManager;
    private String hostname;
    /**
     * Stays 0 until the first interstitial finishes, so canShowInterstitial is true from the
     * start, since now minus 0 is far above five minutes.
     */
    private long lastInterstitialTime;
    /**
     * Holds whatever setCachedData was given, until clearFootballCache drops it.
     */
    private Object cachedData;

    /**
     * These lists are final and are only cleared and refilled, so lists handed out by the getters
     * stay valid and see later changes.
     */
    private final ArrayList<SoccerChannel> soccerChannels = new ArrayList<SoccerChannel>();
    private final ArrayList<TiviChannel> savedChannels = new ArrayList<TiviChannel>();
    private final ArrayList<SoccerChannel> savedSoccerChannels = new ArrayList<SoccerChannel>();

    private String channelUrl;
    private String channelFullUrl;
    private String bannerUrl;
    private String bannerFullUrl;
    private String scheduleUrl;
    private String scheduleFullUrl;
    private String footballNewsUrl;
    private String footballNewsFullUrl;
    private String footballOddsFullUrl;
    private String videoFullUrl;
    private String footballBranchUrl;
    private String footballNodeUrl;
    private String facebookAppId;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public TokenData getToken() {
        return token;
    }

    public void setToken(TokenData token) {
        this.token = token;
    }

    /** The metadata of this run, else the one stored by the last channel load. */
    public ChannelMetadata getConfig() {
        if (channelMetadata != null) return channelMetadata;
        // With no metadata in memory, each call rereads and reparses the stored JSON; the result
        // is not kept in channelMetadata.
        return NetworkUtils.parseChannelMetadata(getChannelPrefs().getString("channelMetadata", null));
    }

    /**
     * Unlike getConfig, this gives only the in-memory metadata, which is null before a load and
     * after onExit.
     */
    public ChannelMetadata getChannelMetadata() {
        return channelMetadata;
    }

    public void setChannelMetadata(ChannelMetadata channelMetadata) {
        this.channelMetadata = channelMetadata;
    }

    public String getMetadataUrl() {
        return getString(R.string.metadata_url);
    }

    /** The first token address the metadata carries, or null for the default one. */
    public String getTokenUrl() {
        ChannelMetadata config = getConfig();
        // An empty token list is treated the same as no metadata.
        if (config == null || config.tokenUrls.isEmpty()) return null;
        return config.tokenUrls.get(0).value;
    }

    public String getStoredToken() {
        // The stored token string, kept apart from the TokenData held in memory.
        return getChannelPrefs().getString("tvToken", null);
    }

    /** The four cached values are scripts the server handed out, kept in scriptPref. */
    public String getCachedPrimaryValue() {
        return getScriptPrefs().getString("primary", null);
    }

    public String getCachedSecondaryValue() {
        return getScriptPrefs().getString("secondary", null);
    }

    public String getCachedTertiaryValue() {
        return getScriptPrefs().getString("tertiary", null);
    }

    public String getCachedQuaternaryValue() {
        return getScriptPrefs().getString("quaternary", null);
    }

    private SharedPreferences getScriptPrefs() {
        // getSharedPreferences returns the same object for a name within a process, so fetching it
        // on every read costs only a lookup.
        return getSharedPreferences("scriptPref", MODE_PRIVATE);
    }

    private SharedPreferences getChannelPrefs() {
        return getSharedPreferences("channelPref", MODE_PRIVATE);
    }

    public NativeAdsManager getNativeAdsManager() {
        return nativeAdsManager;
    }

    public void setNativeAdsManager(NativeAdsManager nativeAdsManager) {
        this.nativeAdsManager = nativeAdsManager;
    }

    public void onInterstitialFinished() {
        // Must be called when an interstitial closes for the five-minute gap to hold; the gap
        // counts from the close, not from the show.
        lastInterstitialTime = System.currentTimeMillis();
    }

    public boolean canShowInterstitial() {
        // INTERSTITIAL_PERIOD is 300000 ms. A close 200000 ms ago gives false, and one 300000 ms
        // or more ago gives true. A clock set backwards makes the difference negative and blocks
        // interstitials until the clock catches up.
        return System.currentTimeMillis() - lastInterstitialTime >= INTERSTITIAL_PERIOD;
    }

    /** Unity Ads are off while the metadata turns the other ad networks off. */
    public boolean isUnityAdsDisabled() {
        ChannelMetadata config = getConfig();
        // Without metadata the answer is false, so Unity Ads stay on.
        return config != null && config.disableOtherAds;
    }

    /** The ad network the metadata chose for the home screen (0 = Facebook). */
    public int getAdChannel() {
        ChannelMetadata config = getConfig();
        // Without metadata the answer is 0.
        return config == null ? 0 : config.homeAdType;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public Collection<SoccerChannel> getSoccerChannels() {
        return soccerChannels;
    }

    /**
     * Copies the elements, so later changes to the argument don't reach the cache. A null list
     * throws here, unlike the saved-list setters, which treat null as empty.
     */
    public void setSoccerChannels(ArrayList<SoccerChannel> channels) {
        soccerChannels.clear();
        soccerChannels.addAll(channels);
    }

    public void resetSoccerCache() {
        // Clears only the live soccer list; clearSoccerCache clears the saved one as well.
        soccerChannels.clear();
    }

    public ArrayList<TiviChannel> getSavedChannels() {
        return savedChannels;
    }

    public void setSavedChannels(ArrayList<TiviChannel> channels) {
        savedChannels.clear();
        if (channels != null) savedChannels.addAll(channels);
    }

    public ArrayList<SoccerChannel> getSavedSoccerChannels() {
        return savedSoccerChannels;
    }

    public void setSavedSoccerChannels(ArrayList<SoccerChannel> channels) {
        savedSoccerChannels.clear();
        if (channels != null) savedSoccerChannels.addAll(channels);
    }

    public void clearChannelCache() {
        savedChannels.clear();
    }

    public void clearSoccerCache() {
        savedSoccerChannels.clear();
        soccerChannels.clear();
    }

    public void clearFootballCache() {
        cachedData = null;
    }

    public void setCachedData(Object cachedData) {
        this.cachedData = cachedData;
    }

    /** Drops what this run kept in memory when the user leaves the app. */
    public void onExit() {
        // The token, hostname, endpoints and ad manager are kept through this.
        clearChannelCache();
        clearSoccerCache();
        clearFootballCache();
        // From here on, getConfig falls back to the stored metadata.
        channelMetadata = null;
    }

    /**
     * Endpoint addresses are plain fields, null until something sets them; no full address is
     * derived from its short form here.
     */
    public String getChannelUrl() { return channelUrl; }
    public void setChannelUrl(String value) { channelUrl = value; }
    public String getChannelFullUrl() { return channelFullUrl; }
    public void setChannelFullUrl(String value) { channelFullUrl = value; }
    public String getBannerUrl() { return bannerUrl; }
    public void setBannerUrl(String value) { bannerUrl = value; }
    public String getBannerFullUrl() { return bannerFullUrl; }
    public void setBannerFullUrl(String value) { bannerFullUrl = value; }
    public String getScheduleUrl() { return scheduleUrl; }
    public void setScheduleUrl(String value) { scheduleUrl = value; }
    public String getScheduleFullUrl() { return scheduleFullUrl; }
    public void setScheduleFullUrl(String value) { scheduleFullUrl = value; }
    public String getFootballNewsUrl() { return footballNewsUrl; }
    public void setFootballNewsUrl(String value) { footballNewsUrl = value; }
    public String getFootballNewsFullUrl() { return footballNewsFullUrl; }
    public void setFootballNewsFullUrl(String value) { footballNewsFullUrl = value; }
    public String getFootballOddsFullUrl() { return footballOddsFullUrl; }
    public void setFootballOddsFullUrl(String value) { footballOddsFullUrl = value; }
    public String getVideoFullUrl() { return videoFullUrl; }
    public void setVideoFullUrl(String value) { videoFullUrl = value; }
    public String getFootballBranchUrl() { return footballBranchUrl; }
    public void setFootballBranchUrl(String value) { footballBranchUrl = value; }
    public String getFootballNodeUrl() { return footballNodeUrl; }
    public void setFootballNodeUrl(String value) { footballNodeUrl = value; }
    public String getFacebookAppId() { return facebookAppId; }
    public void setFacebookAppId(String value) { facebookAppId = value; }
}
