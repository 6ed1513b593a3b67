/*
 * Adds nothing to LinkRequest; only its type tells it apart from EncryptedRequest.
 */
package app.model;

/** A request whose link is the channel link's data, used as it is. */
public class ChannelLinkRequest extends LinkRequest {
    public ChannelLinkRequest(String link) {
        super(link);
    }
}
