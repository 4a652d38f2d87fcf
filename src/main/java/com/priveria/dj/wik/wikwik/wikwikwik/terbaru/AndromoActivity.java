/*
 * Base for the audio screens. Its onCreate prepares NetworkUtils and AudioCacheMap, lets the
 * subclass set its layout through the abstract setContentView hook, and then shows or hides the
 * action bar. onPostCreate runs after the subclass's own onCreate: it passes the theme's primary
 * colour to onToolbarSwatchReady and then calls onDelayedAdLoad. The up arrow appears only when
 * isParentReachable says so.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the content view and the action bar, and calls the screen's
 * swatch and ad hooks once the screen has been created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether any of an activity's parent classes can be loaded.
     */
    public static class ParentReachability {
        public ParentReachability() {
        }

        /**
         * themeName is not used.
         */
        public boolean isReachable(AndromoActivity activity, String themeName) {
            // Names are tried in array order, and the first one that Class.forName loads returns
            // true. A null or empty array, or one where every load fails, gives false.
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        Class.forName(name);
                        return true;
                    } catch (ClassNotFoundException ignored) {
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both init calls run before super.onCreate, so they are done before anything in the
        // superclass or the subclass onCreate can use them.
        NetworkUtils.init(this);
        AudioCacheMap.init(this);
        super.onCreate(savedInstanceState);
        // This is the abstract hook, not the framework method. Audio481094 implements it by
        // setting R.layout.audio_main.
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // With the toolbar enabled, the up arrow follows isParentReachable, which is false in
            // this base. Otherwise the bar is hidden. A null bar skips both.
            if (isToolbarEnabled()) bar.setDisplayHomeAsUpEnabled(isParentReachable());
            else bar.hide();
        }
    }

    /**
     * Runs after the subclass onCreate, so the views it inflated can be looked up.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        onDelayedAdLoad();
    }

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * textColor -1 means the colours come from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * The base adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return true;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this screen rather than starting a parent, so whatever lies below
        // it on the back stack reappears.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
