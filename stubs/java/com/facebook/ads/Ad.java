// Stand-in for the Facebook Audience Network SDK (com.facebook.ads.Ad), written for this project:
// no ad is ever served; only the members the app calls exist.
package com.facebook.ads;

/**
 * Empty, unlike the SDK's Ad, which declares loadAd.
 */
public interface Ad {
}
