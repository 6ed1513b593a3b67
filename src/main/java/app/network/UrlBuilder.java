/*
 * Joins paths onto the base URL resource and signs data with HMAC-SHA1, returning the signature as
 * unwrapped Base64.
 */
package app.network;

import android.util.Base64;

import com.brinotra.tivinet.R;
import com.brinotra.tvonline.App;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Builds the content server addresses from the base URL in the app's settings resource. */
public class UrlBuilder {

    /** The path joined to the base URL. The key is the app's; nothing here is encoded. */
    public static String buildUrl(String path, String key) {
        // The path is appended as given, with no separator added between it and the base.
        return App.getContext().getString(R.string.base_url) + path;
    }

    public static String getKey() {
        return ConfigUtils.getKey();
    }

    /**
     * HMAC-SHA1 of the data under the key, as the server checks its signed addresses. HMAC pads a
     * key to its 64-byte block with zeros, so an empty key is that block (SecretKeySpec refuses an
     * empty one).
     */
    public static String sign(String data, String key) throws Exception {
        // A null key or null data throws, and a missing HmacSHA1 provider surfaces as an exception
        // to the caller.
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(keyBytes.length > 0 ? keyBytes : new byte[64], "HmacSHA1"));
        // NO_WRAP keeps the signature on one line. The 20-byte HMAC-SHA1 digest always gives 28
        // Base64 characters.
        return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
