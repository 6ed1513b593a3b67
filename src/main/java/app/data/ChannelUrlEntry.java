/*
 * One channel address keyed by id, filled from each {id, url} element that LinkFetcher reads.
 */
package app.data;

public class ChannelUrlEntry {
    public String id;
    public String url;
}
