/*
 * Stand-in for the app's ad manager. No ad network is part of this build, so loading an ad only
 * hides the ad container, which leaves no empty space.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) container.setVisibility(View.GONE);
    }

    /** Nothing to resume. */
    static void refresh() {
    }
}
