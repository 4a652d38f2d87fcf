/*
 * Runs the track-info entry of every screen's context menu against a LocalServer that serves the
 * podcast feed and, per test, the station page /7.html. It then reads the dialog's six text fields
 * as one pipe-joined string. choose() sends the group 6 item for a row; the screen shows a
 * progress dialog (3) while it looks the track up, then the info dialog (2). hold() and release()
 * keep the app's AsyncTasks queued, so a test can cancel or rotate while a lookup is running.
 * Audio480738 is checked against its own outcomes where it differs from the other seven.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Track info from each screen's context menu, through the pieces each screen joins in onPrepareDialog(3).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String[] SCREENS = {"Audio480738", "Audio480742", "Audio480746", "Audio480752", "Audio480758",
            "Audio480763", "Audio481094", "Audio481099"};
    /**
     * The sixth comma ends the numeric fields: 12, 30, 100, 9 and 128 come back in STATUS as
     * listeners, peak, max, unique and bitrate, and the rest, commas included, is the stream
     * title.
     */
    private static final String PAGE = "<html><body>12,1,30,100,9,128,Artist - Title, with comma</body></html>";
    private static final String STATUS = "Online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps";
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // Every screen needs the feed to fill its playlist, so it is served before any test builds
        // one.
        server.put("/djwikwik/podcast.xml", "application/rss+xml", getClass().getResourceAsStream("/podcast.xml").readAllBytes());
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void liveStreamShowsStationStatus() throws Exception {
        server.put("/7.html", "text/html", PAGE);
        for (String name : SCREENS) {
            Activity a = screen(name).get();
            choose(a, AudioItem.TrackType.STREAM);
            // The stream title follows the station name after a blank line, artist, album and year
            // stay hidden, and the station field shows STATUS.
            assertEquals(name, "DJ Wik Wik Radio\n\nArtist - Title, with comma||||" + STATUS + "|Live stream", shown(a));
        }
    }

    @Test
    public void streamWhosePageFailedIsNotFetchedAgain() throws Exception {
        for (String name : SCREENS) {
            // Removed at the start of each screen because the previous iteration put it back.
            server.remove("/7.html");
            Activity a = screen(name).get();
            choose(a, AudioItem.TrackType.STREAM);
            assertEquals(name, "DJ Wik Wik Radio|||||Live stream", shown(a));
            close(a);
            // With the page now served, a second lookup on the same screen still shows no status,
            // because the failed page is not requested again.
            server.put("/7.html", "text/html", PAGE);
            choose(a, AudioItem.TrackType.STREAM);
            assertEquals(name, "DJ Wik Wik Radio|||||Live stream", shown(a));
        }
    }

    @Test
    public void filesShowTheirTags() throws Exception {
        // Any data source given by file descriptor is keyed as asset, so the tags registered for
        // asset apply when the bundled track is opened by descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tag("asset", "Intro Artist", "Intro Album", "2019");
        for (String name : SCREENS) {
            Activity a = screen(name).get();
            AudioItem remote = item(a, AudioItem.TrackType.URL);
            // The remote track is tagged under its URL.
            tag(remote.url, "Remix Artist", "Remix Album", "2020");
            // Audio480738 keeps its own rule: artist, album and year are always cleared in its dialog.
            boolean tags = !name.equals("Audio480738");
            choose(a, AudioItem.TrackType.ASSET);
            // For Audio480742 this reads <title>|Intro Artist|Intro Album|2019||Bundled track: the
            // station field stays empty for files.
            assertEquals(name, item(a, AudioItem.TrackType.ASSET).title + (tags ? "|Intro Artist|Intro Album|2019||" : "|||||")
                    + "Bundled track", shown(a));
            // Removed before choosing again, so the dialog is prepared anew for the remote track.
            close(a);
            choose(a, AudioItem.TrackType.URL);
            assertEquals(name, remote.title + (tags ? "|Remix Artist|Remix Album|2020||" : "|||||") + "Remote file", shown(a));
        }
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        for (String name : SCREENS) {
            Activity a = screen(name).get();
            AudioItem asset = item(a, AudioItem.TrackType.ASSET);
            // A name that is not among the assets: the dialog still shows, with title and
            // description only.
            asset.url = "missing.wav";
            choose(a, AudioItem.TrackType.ASSET);
            assertEquals(name, asset.title + "|||||Bundled track", shown(a));
        }
    }

    @Test
    public void nothingPendingShowsUnableToGetTrackInfo() throws Exception {
        for (String name : SCREENS) {
            Activity a = screen(name).get();
            // Cleared per screen so a toast left by the previous screen cannot pass as this one's.
            ShadowToast.reset();
            // Opens the progress dialog directly with no track chosen, so there is nothing to look
            // up.
            a.showDialog(3);
            Host.run();
            // The progress dialog is removed, not just hidden, once the screen finds nothing
            // pending.
            assertNull(name, shadowOf(a).getDialogById(3));
            // Audio480738 only closes the progress dialog.
            assertEquals(name, name.equals("Audio480738") ? null : "Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        server.put("/7.html", "text/html", PAGE);
        for (String name : SCREENS) {
            Activity a = screen(name).get();
            // Held before choosing, so the stream lookup is queued and has not run when the dialog
            // is cancelled.
            List<Runnable> held = hold();
            choose(a, AudioItem.TrackType.STREAM);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(name, progress.isShowing());
            progress.cancel();
            Host.run();
            // Running the held lookup after the cancel must not bring up the info dialog.
            release(held);
            Host.run();
            assertNull(name, info(a));
        }
    }

    @Test
    public void dialogComesBackAfterRotation() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tag("asset", "Intro Artist", "Intro Album", "2019");
        for (String name : SCREENS) {
            ActivityController<? extends Activity> c = screen(name);
            String title = item(c.get(), AudioItem.TrackType.ASSET).title;
            // The lookup is held across the first rotation, so it completes only after the new
            // activity exists and must show its result there.
            List<Runnable> held = hold();
            choose(c.get(), AudioItem.TrackType.ASSET);
            rotate(c);
            release(held);
            String shown = title + (name.equals("Audio480738") ? "|||||" : "|Intro Artist|Intro Album|2019||") + "Bundled track";
            assertEquals(name, shown, shown(c.get()));
            // A second rotation, this time with the info dialog showing, must show the same texts
            // again.
            rotate(c);
            assertEquals(name, shown, shown(c.get()));
        }
    }

    /**
     * recreate(), and then shows again the managed dialog that was showing, as Android's restoreManagedDialogs does:
     * Robolectric's showDialog keeps its own list, which recreate() does not restore.
     */
    private static void rotate(ActivityController<? extends Activity> c) {
        Integer showing = null;
        // When both dialogs are showing, the later id, 3, is the one restored.
        for (int id : new int[]{2, 3}) {
            Dialog d = shadowOf(c.get()).getDialogById(id);
            if (d != null && d.isShowing()) showing = id;
        }
        c.recreate();
        if (showing != null) c.get().showDialog(showing);
    }

    @Test
    public void htmlFetchTaskReportsErrorCodesThenEmptyMetadata() throws Exception {
        // Binding port 0 picks a free port; closing it leaves a port where connections are
        // refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        // -1 comes back both for a refused connection and for the station host while /7.html is
        // not served; each error is followed by onLoaded with empty metadata.
        assertEquals("onError(http://127.0.0.1:" + closed.getLocalPort() + "/,-1) empty",
                fetch("http://127.0.0.1:" + closed.getLocalPort() + "/"));
        assertEquals("onError(http://radio.example.org:8000/,-1) empty", fetch("http://radio.example.org:8000/"));
        // -3 is a page that answers but cannot be read: no status at all, or a non-number (x)
        // among the numeric fields.
        server.put("/7.html", "text/html", "<html><body>no status here</body></html>");
        assertEquals("onError(http://radio.example.org:8000/,-3) empty", fetch("http://radio.example.org:8000/"));
        server.put("/7.html", "text/html", "<html><body>1,0,x,4,5,6,Title</body></html>");
        assertEquals("onError(http://radio.example.org:8000/,-3) empty", fetch("http://radio.example.org:8000/"));
    }

    /**
     * Runs one HtmlFetchTask and returns its callbacks in order as text, waiting until empty
     * metadata arrives; onError appends url and code, onLoaded appends empty or the stream title.
     */
    private static String fetch(String url) {
        StringBuilder calls = new StringBuilder();
        new HtmlFetchTask(new ItemDataLoader.LoadCallback() {
            @Override
            public void onLoaded(TrackMetadata metadata) {
                calls.append(metadata == TrackMetadata.empty() ? "empty" : metadata.getStreamTitle());
            }

            @Override
            public void onError(String url, int code) {
                calls.append("onError(").append(url).append(',').append(code).append(") ");
            }
        }).execute(url);
        Host.await(() -> calls.indexOf("empty") >= 0);
        return calls.toString();
    }

    private static void tag(String source, String artist, String album, String year) {
        // Registers artist, album and year under one data source key, so a retriever set to that
        // source returns them.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Holds the app's AsyncTasks until {@link #release}, so a lookup is still running when the test acts. */
    private static List<Runnable> hold() {
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask executed after this goes into the list instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    private static void release(List<Runnable> held) {
        // The normal executor is restored first, so tasks that the held ones start run directly.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable task : held) task.run();
    }

    private static ActivityController<? extends Activity> screen(String name) throws Exception {
        // Host is started for every build; the wait is on the activity's private playlist field,
        // read by reflection, until it has items.
        Host.start();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(TrackInfoTest.class.getPackage().getName() + "." + name).asSubclass(Activity.class)).setup();
        assertTrue(name, Host.await(() -> playlist(c.get()) != null && playlist(c.get()).size() > 0));
        return c;
    }

    private static Playlist playlist(Activity a) {
        return ReflectionHelpers.getField(a, "playlist");
    }

    private static AudioItem item(Activity a, AudioItem.TrackType type) {
        Playlist p = playlist(a);
        // The first item of that type; a screen with none fails the test.
        for (int i = 0; i < p.size(); i++) if (p.getItem(i).type == type) return p.getItem(i);
        throw new AssertionError(type);
    }

    /** Chooses "track info" in the row's context menu: group 6, the row as item id. */
    private static void choose(Activity a, AudioItem.TrackType type) {
        // The item id is the row's index in playlist.items.
        RoboMenuItem menuItem = new RoboMenuItem(playlist(a).items.indexOf(item(a, type)));
        menuItem.setGroupId(6);
        // onContextItemSelected must claim the item, and Host.run lets the lookup it starts
        // proceed.
        assertTrue(a.onContextItemSelected(menuItem));
        Host.run();
    }

    /**
     * Closes the info dialog. Robolectric's showDialog calls onPrepareDialog only for a new dialog, so the closed one
     * is removed too: the next show prepares it as Android does.
     */
    private static void close(Activity a) {
        info(a).dismiss();
        a.removeDialog(2);
    }

    /** The info dialog (2) when it is showing. */
    private static Dialog info(Activity a) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The info dialog is recognised by holding a title_text view, being shown and
            // belonging to this activity.
            if (d.isShowing() && d.getOwnerActivity() == a && d.findViewById(R.id.title_text) != null) return d;
        }
        return null;
    }

    /** Runs the app until the info dialog shows; its visible texts: title|artist|album|year|station|description. */
    private static String shown(Activity a) {
        // Returns null if the dialog never appears, which makes the calling assertEquals fail with
        // the screen's name.
        Host.await(() -> info(a) != null);
        Dialog d = info(a);
        if (d == null) return null;
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView v = d.findViewById(id);
            // Each field after the first is preceded by a pipe even when hidden, so six fields
            // always give five pipes.
            if (id != R.id.title_text) s.append('|');
            if (v.getVisibility() == View.VISIBLE) s.append(v.getText());
        }
        return s.toString();
    }
}
