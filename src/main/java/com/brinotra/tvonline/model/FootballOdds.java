/*
 * Parcelable holder of one odds link and its parsedGuide string.
 */
package com.brinotra.tvonline.model;

public class FootballOdds extends ParcelableModel {
    public String link;
    public String parsedGuide;
}
