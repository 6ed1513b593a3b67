/*
 * Match details on top of a channel; TiviChannel.copyFrom copies none of these, only the base
 * fields.
 */
package com.brinotra.tvonline.model;

public class SoccerChannel extends TiviChannel {
    public String time;
    public String league;
    public String team1;
    public String flag1;
    public String team2;
    public String flag2;
    public String country;
    public String region;
    public int alarmId;
}
