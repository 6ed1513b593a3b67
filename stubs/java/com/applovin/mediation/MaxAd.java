// Stand-in for the AppLovin MAX SDK (com.applovin.mediation.MaxAd), written for this project.
package com.applovin.mediation;

/**
 * Declares nothing, unlike the SDK's MaxAd.
 */
public interface MaxAd {
}
