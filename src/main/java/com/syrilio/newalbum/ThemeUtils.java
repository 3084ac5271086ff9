package com.syrilio.newalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours read from the theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the theme points at, or 0 when it points at none.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The text colour (android:textColorPrimary) of a style, white when the style has none.
     */
    static int getStyleColor(Context context, int style) {
        TypedArray a = context.obtainStyledAttributes(style, new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * The colour of active controls: the style colour at alpha 0xdf.
     */
    static int getForegroundColor(int color) {
        return (color & 0x00ffffff) | 0xdf000000;
    }

    /**
     * The colour of inactive controls: the style colour at half the active colour's alpha.
     */
    static int getInactiveColor(int color, int activeColor) {
        return (color & 0x00ffffff) | ((Color.alpha(activeColor) / 2) << 24);
    }
}
