/*
 * Each check returns a constant false; isAllowed just follows isAdFree.
 */
package app.network;

/**
 * Purchase and device states. Removing ads is a purchase that this build never records, and no
 * device is exempt from review, so all three answer false.
 */
public class NetworkUtil {
    public static boolean isAdFree() {
        return false;
    }

    public static boolean isAllowed() {
        return isAdFree();
    }

    public static boolean isReviewExempt() {
        return false;
    }
}
