/*
 * Opens each of the eight screens the way the launcher does, against a LocalServer serving the
 * podcast feed, and checks what they share. It covers the title and theme colour, the list view
 * and its release on destroy, the options menu and the modes it stores, and the two permission
 * dialogs shown before a notification sound is set. Every test goes through open(), which starts
 * Host, builds the activity and waits for the list to fill, so the server must already be up. The
 * @Before and @After methods keep one server per test. The last test checks that Glide decodes to
 * ARGB_8888.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.prefill.PreFillType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The eight screens as the launcher starts them: base, theme, list, options menu, permission dialogs; and Glide. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private static final List<String> SCREENS = Arrays.asList("Audio480738", "Audio480742", "Audio480746",
            "Audio480752", "Audio480758", "Audio480763", "Audio481094", "Audio481099");
    /** The screens whose list holds the podcast feed: it expands to two episodes. */
    private static final List<String> FEEDS = Arrays.asList("Audio480752", "Audio481094");
    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        server = new LocalServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private ActivityController<? extends AndromoActivity> open(String screen) throws Exception {
        // Put on every open, so a feed removed earlier in the same test is served again before
        // this screen loads.
        server.put("/djwikwik/podcast.xml", "application/rss+xml", getClass().getResourceAsStream("/podcast.xml").readAllBytes());
        Host.start();
        ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(
                Class.forName(Host.P + screen).asSubclass(AndromoActivity.class)).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Three rows for every screen; a feed screen such as Audio480752 must reach five.
        int rows = FEEDS.contains(screen) ? 5 : 3;
        // The adapter is absent until the playlist loads, hence the null check before counting.
        assertTrue(screen, Host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows));
        return controller;
    }

    private static Menu optionsMenu(Activity activity) {
        // Runs pending main-looper work so the toolbar's menu has been built before it is read.
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    @Test
    public void everyScreenOpensTitledThemedAndListedAndReleasesItsListWhenDestroyed() throws Exception {
        for (String screen : SCREENS) {
            ActivityController<? extends AndromoActivity> controller = open(screen);
            AndromoActivity activity = controller.get();
            // Each screen has a string named <screen>_activity_title, looked up by name because
            // the eight ids differ.
            int title = activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName());
            assertEquals(screen, activity.getString(title), activity.getSupportActionBar().getTitle().toString());
            TypedValue primary = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
            // The music controls strip is painted with the theme's colorPrimary; resolveAttribute
            // with true follows references down to the colour value.
            assertEquals(screen, primary.data, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
            RecyclerView list = activity.findViewById(R.id.recycler);
            assertTrue(screen, list instanceof DetachingRecyclerView);
            // Destroying the screen must leave the list without an adapter, checked on the
            // DetachingRecyclerView asserted above.
            controller.pause().stop().destroy();
            assertNull(screen, list.getAdapter());
        }
    }

    @Test
    public void optionsMenuSharesTellsStopsAndKeepsTheChosenModes() throws Exception {
        int[] repeat = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < SCREENS.size(); i++) {
            // The screens share one preferences file: each chooses modes other than the previous screen's.
            String screen = SCREENS.get(i);
            // i%2 and i%3 both change at every step, so neighbouring screens never share a mode:
            // i=0 gives shuffle on and single, i=1 off and all, i=2 on and off, i=3 off and
            // single.
            int shuffle = i % 2 == 0 ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
            AndromoActivity activity = open(screen).get();
            Menu menu = optionsMenu(activity);
            // Refresh is present exactly on the feed screens.
            assertEquals(screen, FEEDS.contains(screen), menu.findItem(R.id.refresh) != null);
            int toasts = ShadowToast.shownToastCount();
            // Nothing is playing yet, so the entry shows one toast, no_current_track.
            menu.performIdentifierAction(R.id.goto_current_track, 0);
            assertEquals(screen, toasts + 1, ShadowToast.shownToastCount());
            assertEquals(screen, activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
            menu.performIdentifierAction(R.id.share, 0);
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals(screen, Intent.ACTION_SEND, share.getAction());
            // The share text is the listening_to string filled with the app name.
            assertEquals(screen, activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), share.getStringExtra(Intent.EXTRA_TEXT));
            menu.performIdentifierAction(shuffle, 0);
            menu.performIdentifierAction(repeat[i % 3], 0);
            // Host.run after each change lets the service side take the chosen modes, and then the
            // stop, before they are checked.
            Host.run();
            menu.performIdentifierAction(R.id.stop, 0);
            Host.run();
            // Stop must end AudioService through its own stopSelf.
            assertTrue(screen, shadowOf(Host.service(AudioService.class)).isStoppedBySelf());

            // A second instance of the same screen reads the stored modes back, so the checked
            // items prove they were saved.
            menu = optionsMenu(open(screen).get());
            assertTrue(screen, menu.findItem(shuffle).isChecked());
            assertTrue(screen, menu.findItem(repeat[i % 3]).isChecked());
        }
    }

    @Test
    public void soundEntryAsksForSettingsThenStorageAccessWithOkAndCancel() throws Exception {
        for (String screen : SCREENS) {
            AndromoActivity activity = open(screen).get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            ContextMenuBuilder menu = new ContextMenuBuilder(activity);
            // The first row's own context menu, so the group 2 item is the one the screen builds
            // itself.
            list.getChildAt(0).createContextMenu(menu);
            MenuItem notification = null;
            // Group 2 is the notification-sound entry; if several matched, the last would be kept.
            for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == 2) notification = menu.getItem(i);

            // With write-settings refused, the first dialog asks for that permission.
            writeSettings(AppOpsManager.MODE_ERRORED);
            activity.onContextItemSelected(notification);
            assertDialog(screen, R.string.write_settings_permission_request);

            writeSettings(AppOpsManager.MODE_ALLOWED);
            // Storage is not granted and a rationale is wanted, so the second attempt stops at the
            // file_save explanation.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            activity.onContextItemSelected(notification);
            assertDialog(screen, R.string.file_save_permission_request);
        }
    }

    private static void writeSettings(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static void assertDialog(String screen, int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(screen, dialog.isShowing());
        assertEquals(screen, dialog.getContext().getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(screen, "OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(screen, "Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Dismissed so no dialog from this step is still showing when the next one is checked.
        dialog.dismiss();
    }

    @Test
    public void refreshShowsSpinnerUntilThePlaylistManagerAnswersAlsoWhenTheFeedIsGone() throws Exception {
        for (String screen : FEEDS) {
            AndromoActivity activity = open(screen).get();
            Menu menu = optionsMenu(activity);
            MenuItem refresh = menu.findItem(R.id.refresh);
            assertNull(screen, refresh.getActionView());
            // Pass 0 refreshes with the feed served; pass 1 runs after the feed was removed and
            // must still clear the spinner and keep the five rows.
            for (int pass = 0; pass < 2; pass++) {
                menu.performIdentifierAction(R.id.refresh, 0);
                // While a refresh is pending, the item's action view is a ProgressBar; it goes
                // back to null when the answer comes.
                assertTrue(screen, refresh.getActionView() instanceof ProgressBar);
                assertTrue(screen, Host.await(() -> refresh.getActionView() == null));
                assertEquals(screen, 5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
                server.remove("/djwikwik/podcast.xml");
            }
        }
    }

    @Test
    public void glideBuildsWithTheManifestModuleInArgb8888() {
        // A pre-fill takes its bitmap config from the decode format Glide was built with. A bitmap the size of the
        // whole pool does not fit the memory cache (half the pool's size), so it is put in the pool.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // ARGB_8888 takes 4 bytes per pixel, so a 1 × rows bitmap fills the whole pool: a
        // 4,000,000-byte pool gives rows 1,000,000, and 1 × 1,000,000 × 4 = 4,000,000 bytes.
        int rows = glide.getBitmapPool().getMaxSize() / 4;
        glide.preFillBitmapPool(new PreFillType.Builder(1, rows));
        // Lets the pre-fill work scheduled on the main thread run before the pool is read.
        ShadowLooper.idleMainLooper();
        // The pool finds a bitmap only under the config it was created with, so a hit for
        // ARGB_8888 is the check.
        assertNotNull(glide.getBitmapPool().get(1, rows, Bitmap.Config.ARGB_8888));
    }
}
