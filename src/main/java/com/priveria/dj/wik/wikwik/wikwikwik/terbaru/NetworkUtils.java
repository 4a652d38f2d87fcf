/*
 * Answers network questions for the download cache from a stored application Context. init() must
 * run first. Until it does, getConnectivityManager() returns null and both checks report false.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Network state for the cache; init must be called first (AndromoActivity.onCreate does).
 */
public final class NetworkUtils {
    /**
     * Only the application Context is kept, so this static field never holds an Activity alive.
     */
    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context c) {
        appContext = c.getApplicationContext();
    }

    private static ConnectivityManager getConnectivityManager() {
        return appContext != null ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    static boolean isOnline() {
        ConnectivityManager cm = getConnectivityManager();
        // With no manager or no active network this is false.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Queued downloads start only on an unmetered network.
     */
    static boolean isAutoDownloadAllowed() {
        // isOnline() is checked first, so the manager passed to the metered check is never null.
        return isOnline() && !ConnectivityManagerCompat.isActiveNetworkMetered(getConnectivityManager());
    }
}
