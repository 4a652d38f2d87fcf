/*
 * Resolves single theme attributes through obtainStyledAttributes, optionally against another
 * style laid over a context, and derives contrast and tint colours from them. An absent attribute
 * gives 0, which secondaryTextColor treats as not set.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/**
 * Colour and resource lookups in the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getAttrColor(Context c, int attr) {
        // The TypedArray is recycled as soon as its one value is read; a missing colour reads as
        // 0, transparent black.
        TypedArray a = c.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Returns 0 when the attribute is absent.
     */
    static int getAttrResourceId(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    static Context getThemedContext(Context c, int themeRes) {
        return new ContextThemeWrapper(c, themeRes);
    }

    static int primaryTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    static int secondaryTextColor(Context themed, int fallback) {
        int color = getAttrColor(themed, android.R.attr.textColorSecondary);
        return color != 0 ? color : fallback;
    }

    static int getPrimaryColor(Context c, int styleRes) {
        // The attribute is read from styleRes laid over c's theme, not from c alone.
        return getAttrColor(getThemedContext(c, styleRes), R.attr.colorPrimary);
    }

    static int getContrastColor(int color) {
        // White, with luminance 1.0, gets black text; a dark colour such as navy gets white, and
        // exactly 0.5 also gives white.
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    static int getTintColor(int base, int accent) {
        // Each channel, alpha included, ends up halfway between base and accent.
        return ColorUtils.blendARGB(base, accent, 0.5f);
    }
}
