/*
 * Plain field holder for one link of a channel; it is not parcelable by itself and travels inside
 * its channel's JSON.
 */
package com.brinotra.tvonline.model;

public class ChannelLink {
    public int requiredVersion;
    public String data;
    public String data2;
    public String type;
    public int parsedMethod;
    public int viewMode;
    public String parsedGuide;
    public boolean debug;
    public boolean keepLoading;
    public int triedCount;
    public boolean loadImg;
    public boolean referer;
    public String ignoredResources;
    public int waitingTime;
    public String cmd;
}
