// Stand-in for the Unity Ads SDK (com.unity3d.ads.UnityAds), written for this project: every load reports
// no fill on the main looper; no placement is ever ready, and no server is contacted.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {
    public enum PlacementState {
        READY,
        NO_FILL
    }

    public enum UnityAdsInitializationError {
        INTERNAL_ERROR
    }

    public enum UnityAdsLoadError {
        NO_FILL
    }

    public enum UnityAdsShowError {
        NOT_READY
    }

    public enum UnityAdsShowCompletionState {
        COMPLETED,
        SKIPPED
    }

    /**
     * Never calls the listener; the SDK reports completion or failure through it.
     */
    public static void initialize(Context context, String gameId, IUnityAdsInitializationListener listener) {
    }

    public static PlacementState getPlacementState(String placementId) {
        return PlacementState.NO_FILL;
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill"));
    }

    /**
     * Does nothing and calls no listener method.
     */
    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
    }
}
