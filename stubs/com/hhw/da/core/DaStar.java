// Stand-in for the DaStar ad service (com.hhw.da.core): ads are not rebuilt, so nothing is shown.
package com.hhw.da.core;

import android.app.Activity;

public final class DaStar {
    private static final DaStar INSTANCE = new DaStar();

    public static DaStar get() {
        return INSTANCE;
    }

    /** Banner ad into the container: shows nothing. */
    public void getDaBlsAd(Activity activity, String size, int height, String containerId, String name) {
    }

    /** Interstitial ad: shows nothing. */
    public void getDaCpAd(Activity activity) {
    }
}
