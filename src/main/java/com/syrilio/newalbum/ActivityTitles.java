package com.syrilio.newalbum;

import android.content.Context;

/**
 * SKELETON.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    static String getTitle(Context context, int index) {
        return "";
    }
}
