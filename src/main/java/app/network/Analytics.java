/*
 * Turns screen and event reports into one debug log line each through Logger. The Context
 * parameters are never read.
 */
package app.network;

import android.content.Context;

import app.util.Logger;

/**
 * Screen and event reports. They only go to the log; no analytics service is called.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void logScreen(Context context, String screenName, String screenClass) {
        Logger.log(TAG, "screen " + screenName + " (" + screenClass + ")");
    }

    public static void trackScreen(Context context, String screenName, String screenClass) {
        // trackScreen behaves exactly like logScreen.
        logScreen(context, screenName, screenClass);
    }

    public static void logEvent(Context context, String eventName, String eventValue) {
        Logger.log(TAG, "event " + eventName + " (" + eventValue + ")");
    }
}
