/*
 * Channel model whose links list starts empty, so a channel built in code can have links added
 * straight away.
 */
package com.brinotra.tvonline.model;

import java.util.ArrayList;
import java.util.List;

public class TiviChannel extends ParcelableModel {
    public String id;
    public String name;
    public String icon;
    public String icon2;
    public String vtId;
    public String hpId;
    /** The category name; categoryId is its number. */
    public String category;
    public int categoryId;
    public String alias = "";
    public String scheduleId;
    public String programUrl;
    public String channelKey;
    public boolean showName;
    public boolean hot;
    public boolean copyright;
    public boolean debug;
    public boolean androidReview;
    public List<ChannelLink> links = new ArrayList<ChannelLink>();

    /**
     * Copies only the fields declared here, so a SoccerChannel target keeps its own match fields;
     * a null other throws.
     */
    public void copyFrom(TiviChannel other) {
        id = other.id;
        name = other.name;
        icon = other.icon;
        icon2 = other.icon2;
        vtId = other.vtId;
        hpId = other.hpId;
        category = other.category;
        categoryId = other.categoryId;
        alias = other.alias;
        scheduleId = other.scheduleId;
        programUrl = other.programUrl;
        channelKey = other.channelKey;
        showName = other.showName;
        hot = other.hot;
        copyright = other.copyright;
        debug = other.debug;
        androidReview = other.androidReview;
        // A new list, so adding or removing links on one channel leaves the other's list alone,
        // yet both still share the same ChannelLink objects and see each other's edits to them.
        links = new ArrayList<ChannelLink>(other.links);
    }
}
