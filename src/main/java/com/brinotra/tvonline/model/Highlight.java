/*
 * One highlight entry; HighlightPlayerActivity turns these fields and both links into a channel.
 */
package com.brinotra.tvonline.model;

public class Highlight extends ParcelableModel {
    public String image;
    public String time;
    public String team;
    public String league;
    public String link1;
    public String link2;
}
