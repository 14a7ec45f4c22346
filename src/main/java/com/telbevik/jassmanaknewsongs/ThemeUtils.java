package com.telbevik.jassmanaknewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public class ThemeUtils {
    /** The resource id a theme attribute points at, or 0 when the theme does not set it. */
    public static int getThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary text colour of a theme such as the toolbar theme. */
    public static int getThemeTextColor(Context context, int themeId) {
        TypedArray values = context.obtainStyledAttributes(themeId, new int[] {android.R.attr.textColorPrimary});
        try {
            return values.getColor(0, Color.WHITE);
        } finally {
            values.recycle();
        }
    }

    /** Icons of an active control are drawn in the text colour, slightly see-through. */
    public static int getActiveColor(int textColor) {
        return (textColor & 0x00FFFFFF) | 0xDF000000;
    }

    /** An inactive control shows the theme colour at half the active colour's opacity. */
    public static int getInactiveColor(int themeColor, int activeColor) {
        return (themeColor & 0x00FFFFFF) | ((Color.alpha(activeColor) / 2) << 24);
    }

    public static int getColorAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return -1;
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }
}
