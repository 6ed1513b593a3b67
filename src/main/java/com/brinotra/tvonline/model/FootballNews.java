/*
 * Parcelable holder of news link strings, carried between screens as JSON.
 */
package com.brinotra.tvonline.model;

public class FootballNews extends ParcelableModel {
    public String[] links;
}
