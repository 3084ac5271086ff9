package com.syrilio.newalbum;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which is not part of this app: it loads no ads and leaves the ad
 * space empty, so the screens run without one.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    static void onActivityRestart() {
    }
}
