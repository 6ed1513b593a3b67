// Stand-in for the ironSource SDK (com.ironsource.mediationsdk.ISBannerSize), written for this project.
package com.ironsource.mediationsdk;

public class ISBannerSize {
    public static final ISBannerSize SMART = new ISBannerSize();
}
