/*
 * Gives the app's label. The resource id comes from the application info and is turned into text;
 * for an id of 0 or less, the package manager's label is used instead.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.content.Context;

/**
 * The application's name, as shown in share texts.
 */
public final class AppInfo {
    private AppInfo() {
    }

    static int getAppNameResId(Context c) {
        return c.getApplicationInfo().labelRes;
    }

    static String getAppName(Context c, int resId) {
        return resId > 0 ? c.getString(resId) : c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }
}
