// Stand-in for the AppLovin SDK (com.applovin.sdk.AppLovinSdk), written for this project: initialising does
// nothing and contacts no server.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static final AppLovinSdk INSTANCE = new AppLovinSdk();

    public static AppLovinSdk getInstance(Context context) {
        return INSTANCE;
    }

    public void setMediationProvider(String mediationProvider) {
    }

    /**
     * The listener is never called, unlike the SDK's.
     */
    public void initializeSdk(SdkInitializationListener listener) {
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
