/*
 * Stand-in for the shrunk name android.support.v4.view.g that the screens call: the support
 * library's MenuItemCompat action-view calls after shrinking (support library 28.0.0 has no class
 * android.support.v4.view.g). b shows the refresh spinner as the item's action view, a removes it.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

import com.priveria.dj.wik.wikwik.wikwikwik.terbaru.R;

public final class g {
    private g() {
    }

    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }

    public static void a(MenuItem item) {
        item.setActionView((View) null);
    }
}
