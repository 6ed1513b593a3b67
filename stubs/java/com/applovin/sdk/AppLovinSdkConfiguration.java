// Stand-in for the AppLovin SDK (com.applovin.sdk.AppLovinSdkConfiguration), written for this project.
package com.applovin.sdk;

/**
 * Empty, unlike the SDK's, which offers getCountryCode.
 */
public interface AppLovinSdkConfiguration {
}
