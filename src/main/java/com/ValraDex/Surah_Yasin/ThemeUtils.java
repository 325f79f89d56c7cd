package com.ValraDex.Surah_Yasin;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes.
 */
public final class ThemeUtils {

    private ThemeUtils() { }

    /**
     * @return the resource id a theme attribute points at, or 0 when the theme does not set it.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * @return the colour a theme attribute gives, or 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ?
                context.getResources().getColor(value.resourceId) : value.data;
    }

    /**
     * @param themeRes A toolbar theme (a style setting colorPrimary).
     * @return the theme's colour, the toolbar's background.
     */
    public static int getSwatch(Context context, int themeRes) {
        TypedArray array = context.obtainStyledAttributes(themeRes,
                new int[] { R.attr.colorPrimary });
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /**
     * @return a text colour readable on the swatch: dark on light colours, white on dark ones,
     * both at alpha 0xDF.
     */
    public static int getTitleTextColor(int swatch) {
        return ColorUtils.calculateLuminance(swatch | 0xFF000000) > 0.5 ?
                0xDF000000 : 0xDFFFFFFF;
    }

    /**
     * @return the colour dimmed towards the swatch, for items less prominent than the colour.
     */
    public static int getSecondaryColor(int swatch, int color) {
        return ColorUtils.blendARGB(swatch, color, 0.54f);
    }
}
