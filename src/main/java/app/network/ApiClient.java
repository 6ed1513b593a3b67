/*
 * Builds the feed request address and fetches it through NetworkUtils, and unwraps encrypted links
 * with ConfigUtils.
 */
package app.network;

import android.net.Uri;
import android.text.TextUtils;

import app.model.EncryptedRequest;

/** The link API behind NetworkRequestTask: a feed link answers the stream URL as text. */
public class ApiClient {

    /** The feed link an encrypted request carries, decrypted with the app key. */
    public static String resolveLink(EncryptedRequest request) throws Exception {
        // Decrypt failures reach the caller as exceptions.
        return ConfigUtils.decrypt(request.getLink(), ConfigUtils.getKey());
    }

    /**
     * Asks the feed link for its stream at the given API version ("22" on fast networks, "18" on
     * slow ones). With urlOnly the answer is cut to the URL it holds, else it is the body as
     * served. No link gives null.
     */
    public static String request(String apiVersion, boolean urlOnly, String link) throws Exception {
        if (TextUtils.isEmpty(link)) {
            return null;
        }
        // The version goes in as an api query parameter after any query the link already has, so a
        // link ending in feed?x=1 asked at version 22 ends in feed?x=1&api=22.
        String url = Uri.parse(link).buildUpon().appendQueryParameter("api", apiVersion).build().toString();
        return urlOnly ? NetworkUtils.fetchWithHeaders(url, null) : NetworkUtils.fetchText(url, null);
    }
}
