/*
 * Holds one link string for subclasses that differ only by type; nothing checks the link for null.
 */
package app.model;

/** A request for the stream a link resolves to; getLink() is the link it was made with. */
public class LinkRequest {
    protected String link;

    public LinkRequest(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }
}
