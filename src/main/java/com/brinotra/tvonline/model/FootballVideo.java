/*
 * Parcelable holder of video link strings, carried between screens as JSON.
 */
package com.brinotra.tvonline.model;

public class FootballVideo extends ParcelableModel {
    public String[] links;
}
