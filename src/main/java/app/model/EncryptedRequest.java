/*
 * Adds no state; only its type lets ApiClient.resolveLink accept it.
 */
package app.model;

/** A request whose link is encrypted with the app key; ApiClient.resolveLink decrypts it. */
public class EncryptedRequest extends LinkRequest {
    public EncryptedRequest(String link) {
        super(link);
    }
}
