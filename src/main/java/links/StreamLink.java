/*
 * Holds a stream URL and its source page; prepare trims both in place and leaves nulls as they
 * are.
 */
package links;

public class StreamLink {
    /** The stream URL. */
    public String link;
    /** The page the stream was taken from, sent as its referer. */
    public String originalUrl;

    public void prepare() {
        if (link != null) link = link.trim();
        if (originalUrl != null) originalUrl = originalUrl.trim();
    }
}
