// Stand-in for the Unity Ads SDK (com.unity3d.ads.IUnityAdsLoadListener), written for this project.
package com.unity3d.ads;

public interface IUnityAdsLoadListener {
    void onUnityAdsAdLoaded(String placementId);

    void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message);
}
