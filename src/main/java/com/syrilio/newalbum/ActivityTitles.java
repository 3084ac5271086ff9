package com.syrilio.newalbum;

import android.content.Context;
import android.content.res.Resources;

/**
 * The screens' titles, by their index in R.array.activity_000_classes.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The string resource named after the screen's class plus "_activity_title", or "" for an
     * index outside the array (-1 when the screen is not listed) or a screen without one.
     */
    static String getTitle(Context context, int index) {
        Resources resources = context.getResources();
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        int resID = resources.getIdentifier(classNames[index] + "_activity_title", "string",
                context.getPackageName());
        return resID != 0 ? resources.getString(resID) : "";
    }
}
