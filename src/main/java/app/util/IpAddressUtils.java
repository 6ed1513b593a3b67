/*
 * Checks host text for an IP literal with okhttp's own test; a null or empty host answers false
 * before okhttp is asked.
 */
package app.util;

import okhttp3.internal.Util;

public class IpAddressUtils {

    /**
     * Returns {@code true} if {@code host} is an IPv4 or IPv6 address literal, as okhttp reads
     * one. Only the text is read; no name is looked up.
     */
    public static boolean isIpAddress(String host) {
        return host != null && host.length() > 0 && Util.verifyAsIpAddress(host);
    }
}
