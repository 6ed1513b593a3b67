/*
 * Fields of the app's metadata, with the raw JSON they came from kept alongside; the token URL
 * list starts empty rather than null.
 */
package com.brinotra.tvonline.model;

import java.util.ArrayList;
import java.util.List;

public class ChannelMetadata extends ParcelableModel {
    public String channelUpdatedTime;
    public int appVersionCode;
    public String appVersionName;
    public boolean forceUpdate;
    public String userAgent;
    public String message;
    public boolean showMsg;
    public boolean showSoccerMatches;
    public boolean disableWatchingFootball;
    public boolean useNewApp;
    public String newPackageName;
    public boolean disableOtherAds;
    public int homeAdType;
    public boolean review;
    public String channelUrl;
    public String soccerUrl;
    public String[] facebookAdIds;
    public List<NameValue> tokenUrls = new ArrayList<NameValue>();
    public boolean showBannerAd;
    public boolean showBannerAdInScheduleScreen;
    public int facebookAdPeriod;
    /**
     * Private but not transient, so Gson writes it with the other fields when the metadata is
     * parcelled and toJson still answers afterwards; it stays null until setRawJson is called.
     */
    private String rawJson;

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }

    /** The JSON this metadata was parsed from, so parseChannelMetadata can read it back. */
    public String toJson() {
        return rawJson;
    }
}
