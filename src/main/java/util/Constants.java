/*
 * Holds the app's fixed keys and ids as compile-time constants, plus a football-mode switch.
 */
package util;

/**
 * The app's fixed values. The secret ones (keys, ad unit ids, the built-in metadata address and
 * the encrypted token) are not part of this source; they stay empty, so the settings resource
 * supplies the addresses.
 */
public class Constants {
    /**
     * As compile-time constants their values are copied into every class that reads them, so
     * changing one needs those classes rebuilt.
     */
    public static final String METADATA_URL = "";
    public static final String ENCRYPTED_TOKEN = "";
    public static final String IRONSOURCE_APP_KEY = "";
    public static final String UNITY_GAME_ID = "";
    public static final String UNITY_PLACEMENT_ID = "";
    public static final String MAX_BANNER_AD_UNIT_ID = "";
    public static final String MAX_INTERSTITIAL_AD_UNIT_ID = "";
    public static final String FACEBOOK_BANNER_AD_ID = "";
    public static final String FACEBOOK_INTERSTITIAL_AD_ID = "";
    public static final String FACEBOOK_NATIVE_AD_ID = "";

    /**
     * Returns true on every call; as a method, not a constant, its value is not inlined into
     * callers at compile time.
     */
    public static boolean isFootballMode() {
        return true;
    }
}
