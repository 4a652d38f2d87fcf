/*
 * Checks how the feed screens keep their lists across openings, using the LocalServer from
 * PlaylistTest.feed to serve podcast.xml at FEED. use picks a feed screen, restores the real feed
 * and begins a new count of PLAYLIST_SAVED broadcasts. openFirst and closeSaved then wait on that
 * count for the save after expansion and the save on stop. Saved files are read, or rewritten,
 * straight in the app's files directory to check or backdate them. The last tests exercise
 * Playlist directly: its order rules and its parcelled pending item.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import static com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistTest.FEED;
import static com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistTest.P;
import static com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistTest.close;
import static com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistTest.open;
import static com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistTest.row;
import static com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The feed screens' lists kept by their PlaylistManagers, and the Playlist rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The two screens whose list expands a feed; the loops run every scenario on both, and both
     * fetch the same FEED path.
     */
    private static final String[] FEEDS = {"Audio480752", "Audio481094"};
    private LocalServer server;
    private ActivityController<? extends Activity> controller;
    private String screen;
    private List<Intent> saves;

    @Before
    public void start() throws Exception {
        server = PlaylistTest.feed();
        Host.start();
    }

    @After
    public void end() {
        server.close();
        // close accepts null, for tests that never opened a screen.
        close(controller);
    }

    /** Goes on with the next feed screen, its feed served as at the start; its saves are counted from here. */
    private void use(String feedScreen) throws Exception {
        close(controller);
        // Nulled so that a later close, in end or the next use, does not tear down the same
        // controller again.
        controller = null;
        screen = feedScreen;
        // The real feed is put back because an earlier loop pass may have replaced or removed it.
        server.put(FEED, "application/rss+xml", PlaylistTest.class.getResourceAsStream("/podcast.xml").readAllBytes());
        // A new list each time; receivers from earlier passes stay registered but fill their own
        // lists, and the action's screen name keeps the screens apart.
        saves = listen("PLAYLIST_SAVED");
    }

    private Activity reopen() throws Exception {
        close(controller);
        controller = open(screen);
        return controller.get();
    }

    /** Opens the screen on a first day: its list is expanded from the feed and saved. */
    private Activity openFirst() throws Exception {
        Activity a = reopen();
        // No file exists yet, so the first open expands the feed and saves exactly once.
        assertTrue(Host.await(() -> saves.size() == 1));
        return a;
    }

    /** Ends the screen and waits for the save its onStop asks for. */
    private void closeSaved() {
        int n = saves.size();
        close(controller);
        controller = null;
        // Greater-than rather than n + 1, since only the arrival of a save matters here.
        assertTrue(Host.await(() -> saves.size() > n));
    }

    private static File saved(String screen) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), screen + "_playlist.json");
    }

    private JSONObject savedJson() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(saved(screen).toPath()), StandardCharsets.UTF_8));
    }

    private static String feed(String... titles) {
        StringBuilder items = new StringBuilder();
        // Titles are inserted as raw XML text, so they must not contain markup characters; each
        // enclosure URL ends with title + ".mp3".
        for (String t : titles) items.append("<item><title>").append(t).append("</title><enclosure url=\"http://media.example.org/").append(t).append(".mp3\"/></item>");
        return "<rss><channel>" + items + "</channel></rss>";
    }

    /** Collects the screen's PlaylistManager broadcasts of this name. */
    private List<Intent> listen(String broadcast) {
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + screen + ".PlaylistManager.broadcast." + broadcast);
        // An intent matches only if its every category is in the filter, so adding the default
        // category also lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    @Test
    public void eachScreenBuildsItsListAtOnceOrExpandsTheFeedAndSavesIt() throws Exception {
        for (String s : "480738 480742 480746 480752 480758 480763 481094 481099".split(" ")) {
            String name = "Audio" + s;
            ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(P + name).asSubclass(Activity.class)).setup();
            boolean expandable = s.equals("480752") || s.equals("481094");
            // Screens with no feed show their 3 entries at once. The feed screens show none until
            // expansion ends, and then show 5 rows and a saved file that names episode2.mp3.
            assertEquals(name, expandable ? 0 : 3, rows(c.get()).size());
            if (expandable) {
                assertTrue(name, Host.await(() -> rows(c.get()).size() == 5 && saved(name).exists()));
                assertTrue(name, new String(Files.readAllBytes(saved(name).toPath()), StandardCharsets.UTF_8).contains("episode2.mp3"));
            }
            close(c);
        }
    }

    @Test
    public void feedIsParsedIntoTracksWithTheirAuthors() throws Exception {
        use("Audio480752");
        openFirst();
        JSONArray items = savedJson().getJSONArray("items");
        assertEquals(5, items.length());
        // The episodes sit at indices 3 and 4, and each keeps its own author and the type URL.
        assertEquals("Episode 1|DJ Wik|URL", items.getJSONObject(3).getString("title") + "|" + items.getJSONObject(3).getString("artist") + "|" + items.getJSONObject(3).getString("type"));
        assertEquals("Episode 2|DJ Wik Wik", items.getJSONObject(4).getString("title") + "|" + items.getJSONObject(4).getString("artist"));

        // The item has both itunes:author and plain author; the expander must pick the itunes one.
        // Its fetch of the feed host also reaches LocalServer through the proxy properties.
        server.put(FEED, "application/rss+xml", "<rss xmlns:itunes=\"x\"><channel><item><title>A</title><itunes:author>itunes</itunes:author><author>plain</author>"
                + "<enclosure url=\"http://media.example.org/a.mp3\"/></item></channel></rss>");
        Playlist p = new Playlist.PlaylistExpander("id", null).addTracks(new String[] {"http://feeds.example.org" + FEED}, new String[] {"t"},
                new String[] {"d"}, new String[] {"feed"}).build();
        assertEquals("itunes", p.getItem(0).artist);
    }

    @Test
    public void nextOpenWithinADayLoadsTheSavedList() throws Exception {
        for (String s : FEEDS) {
            use(s);
            openFirst();
            closeSaved();
            long expanded = savedJson().getLong("timestamp");
            server.remove(FEED);
            // Saves so far: 1 on first open and 2 on close. Reopening with the feed removed must
            // still show 5 rows from the file, and that load brings a third save without changing
            // the timestamp.
            Activity a = reopen();
            assertEquals(s, 5, rows(a).size());
            assertTrue(s, rows(a).get(4).startsWith("Episode 2"));
            assertTrue(s, Host.await(() -> saves.size() == 3));
            assertEquals(s, expanded, savedJson().getLong("timestamp"));
        }
    }

    @Test
    public void aDayOldListIsExpandedAgain() throws Exception {
        for (String s : FEEDS) {
            use(s);
            openFirst();
            closeSaved();
            // Backdates the saved timestamp by 25 hours, just over a day.
            JSONObject json = savedJson().put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
            Files.write(saved(s).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            server.put(FEED, "application/rss+xml", feed("Episode 3"));
            Activity a = reopen();
            // Re-expansion replaces the two old episodes with the single Episode 3: 3 other
            // entries plus 1 gives 4 rows.
            assertTrue(s, Host.await(() -> rows(a).size() == 4 && rows(a).get(3).startsWith("Episode 3")));
        }
    }

    @Test
    public void refreshExpandsAgainAndAFailedFetchEndsInErrorAndStopsTheSpinner() throws Exception {
        for (String s : FEEDS) {
            use(s);
            Activity a = reopen();
            Menu menu = ((Toolbar) a.findViewById(R.id.action_bar)).getMenu();
            server.put(FEED, "application/rss+xml", feed("Episode 3"));
            menu.performIdentifierAction(R.id.refresh, 0);
            assertTrue(s, Host.await(() -> rows(a).size() == 4 && rows(a).get(3).startsWith("Episode 3")));

            List<Intent> errors = listen("ERROR");
            server.remove(FEED);
            menu.performIdentifierAction(R.id.refresh, 0);
            // While the refresh is running, the refresh item carries an action view; it must be
            // gone once the failure is reported.
            assertNotNull(s, menu.findItem(R.id.refresh).getActionView());
            assertTrue(s, Host.await(() -> !errors.isEmpty()));
            assertEquals(s, "ERROR_EXPANDING", errors.get(0).getStringExtra(P + "PlaylistManager.extra.STATUS"));
            assertNull(s, menu.findItem(R.id.refresh).getActionView());
        }
    }

    @Test
    public void missingFileIsNotFoundAndUnreadableFileIsExpandedAgain() throws Exception {
        for (String s : FEEDS) {
            use(s);
            List<Intent> notLoaded = listen("PLAYLIST_NOT_LOADED");
            openFirst();
            // The first open finds no file, so its not-loaded status is NOT_FOUND.
            assertEquals(s, "NOT_FOUND", notLoaded.get(0).getStringExtra(P + "PlaylistManager.extra.STATUS"));
            closeSaved();

            // A file that does not parse as JSON makes the next open report ERROR_LOADING, expand
            // the feed again and save 5 items.
            Files.write(saved(s).toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
            Activity a = reopen();
            assertEquals(s, 5, rows(a).size());
            assertEquals(s, 2, notLoaded.size());
            assertEquals(s, "ERROR_LOADING", notLoaded.get(1).getStringExtra(P + "PlaylistManager.extra.STATUS"));
            assertTrue(s, Host.await(() -> saves.size() == 3));
            assertEquals(s, 5, savedJson().getJSONArray("items").length());
        }
    }

    @Test
    public void nextAndPreviousWrapOnlyWithRepeatAllAndFollowTheShuffleOrder() {
        Context c = RuntimeEnvironment.getApplication();
        Playlist p = new Playlist.PlaylistBuilder(c).addTracks(c, R.array.Audio480738_track_files, R.array.Audio480738_track_titles,
                R.array.Audio480738_track_descriptions, R.array.Audio480738_track_types).build();
        // A new list has no current track, so the first next selects 0. Without ALL_TRACKS,
        // previous at 0 and next at 2 stay where they are.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> visited = new HashSet<>();
        // Each round checks that previous retraces the shuffle order; three nexts must reach three
        // distinct indices, so the whole 3-track list is visited once.
        for (int i = 0; i < 3; i++) {
            int before = p.getCurrentIndex();
            p.next(Playlist.AdvanceReason.MANUAL);
            p.previous();
            assertEquals(before, p.getCurrentIndex());
            p.next(Playlist.AdvanceReason.MANUAL);
            visited.add(p.getCurrentIndex());
        }
        assertEquals(3, visited.size());
    }

    @Test
    public void trackAwaitingInfoSurvivesTheSavedStateParcel() throws Exception {
        use("Audio480752");
        Activity a = reopen();
        // An executor that drops every task, so the info lookup never finishes and the item stays
        // pending while the state is saved.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, 3).createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        assertEquals(a.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
        a.onContextItemSelected(info);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // A real Parcel round trip, so the AudioItem must be written and read back rather than
        // kept as the same object.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        AudioItem item = restored.getParcelable("GettingTrackInfo");
        assertEquals("Episode 1|First mix|DJ Wik|URL|http://media.example.org/djwikwik/episode1.mp3",
                item.title + "|" + item.description + "|" + item.artist + "|" + item.type + "|" + item.url);
        // An absent album must come back as null.
        assertNull(item.album);
    }
}
