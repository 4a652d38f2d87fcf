/*
 * Runs each test once for each of eight screens, using their class names, while LocalServer serves
 * podcast.xml for the feed screens. open builds the screen from P plus its name and waits until
 * rows appear. rows forces a measure and layout so the RecyclerView has children to read.
 * expectedRows rebuilds the rows each screen should show from its own resource arrays, with every
 * feed entry standing for the feed's two episodes. Some tests go through the bound AudioService to
 * check what the screen handed it or kept in it.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each screen's list, from the screen's start (the feed screens' feed served by LocalServer). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * P followed by a screen name gives a class name that Class.forName can load.
     */
    static final String P = Host.P;
    static final String FEED = "/djwikwik/podcast.xml";

    /**
     * Names each run after its screen, for example Audio480752.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String s : "480738 480742 480746 480752 480758 480763 481094 481099".split(" ")) screens.add(new Object[] {"Audio" + s});
        return screens;
    }

    private final String screen;
    private LocalServer server;
    private ActivityController<? extends Activity> controller;

    public PlaylistTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void start() throws IOException {
        server = feed();
        Host.start();
    }

    @After
    public void close() {
        server.close();
        close(controller);
    }

    /** Ends a screen, so its receivers no longer hear the next test's broadcasts. */
    static void close(ActivityController<? extends Activity> c) {
        // Skips null, so tests that never opened a screen can still call it.
        if (c != null) c.pause().stop().destroy();
    }

    static LocalServer feed() throws IOException {
        // getResourceAsStream returns null when the resource is missing, which would throw here
        // before any test runs.
        return new LocalServer().put(FEED, "application/rss+xml", PlaylistTest.class.getResourceAsStream("/podcast.xml").readAllBytes());
    }

    /** Builds the manifest's screen as the host does and waits until its list shows. */
    private Activity open() throws Exception {
        controller = open(screen);
        return controller.get();
    }

    static ActivityController<? extends Activity> open(String screen) throws Exception {
        Class<? extends Activity> type = Class.forName(P + screen).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type).setup();
        // Feed screens show no rows until expansion ends, so this wait covers the fetch as well.
        assertTrue(screen, Host.await(() -> rows(c.get()).size() > 0));
        return c;
    }

    /** The rows shown, as "title|description", and marks activated rows with "*". */
    static List<String> rows(Activity a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // Exact 480 by 4000 pixel specs, so every row is laid out; rows that fell below 4000
        // pixels would be missing from the result.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add((row.isActivated() ? "*" : "") + ((TextView) row.findViewById(R.id.title_text)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.description_text)).getText());
        }
        return rows;
    }

    static View row(Activity a, int position) {
        // Called only for its layout, so that the holder at position exists.
        rows(a);
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Takes the intents started so far and returns the last one with this action, or null. */
    static Intent started(String action) {
        Intent found = null;
        // Drains the queue of started services, so a later call sees only services started after
        // this one.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (action.equals(i.getAction())) found = i;
        }
        return found;
    }

    private List<String> expectedRows(Resources r, int current) {
        String[] titles = array(r, "titles"), descriptions = array(r, "descriptions"), types = array(r, "types");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // Each feed entry expands to the two episodes in podcast.xml.
            if (types[i].equals("feed")) rows.addAll(Arrays.asList("Episode 1|First mix", "Episode 2|Second mix"));
            else rows.add(titles[i] + "|" + descriptions[i]);
        }
        // current marks the activated row; -1 marks none.
        if (current >= 0) rows.set(current, "*" + rows.get(current));
        return rows;
    }

    private String[] array(Resources r, String name) {
        return r.getStringArray(r.getIdentifier(screen + "_track_" + name, "array", RuntimeEnvironment.getApplication().getPackageName()));
    }

    @Test
    public void listsTracksHandsListToServiceAndPlaysTappedRow() throws Exception {
        Activity a = open();
        assertEquals(expectedRows(a.getResources(), -1), rows(a));
        Playlist handed = Host.service(AudioService.class).getPlaylist();
        assertEquals(a.getClass().getName(), handed.id);
        assertEquals(rows(a).size(), handed.size());

        // Throws away the services started while opening, so only those started by the click
        // count.
        started("");
        row(a, 1).performClick();
        Intent play = started(P + "audio.action.PLAY");
        assertNotNull(play);
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(1, Host.service(AudioService.class).getPlaylist().getCurrentIndex());
    }

    @Test
    public void previousAndNextWithoutServiceMoveTheSelection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With both services unbindable, the buttons can move only the screen's own selection: two
        // nexts from none reach index 1, and previous returns to 0.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        Activity a = open();
        a.findViewById(R.id.next).performClick();
        a.findViewById(R.id.next).performClick();
        assertEquals(expectedRows(a.getResources(), 1), rows(a));
        a.findViewById(R.id.prev).performClick();
        assertEquals(expectedRows(a.getResources(), 0), rows(a));
    }

    @Test
    public void longPressOffersTrackMenuTitledWithTrack() throws Exception {
        Activity a = open();
        List<String> all = Arrays.asList(a.getString(R.string.audio_context_menu_track_info), a.getString(R.string.audio_context_menu_ringtone),
                a.getString(R.string.audio_context_menu_notification_sound), a.getString(R.string.audio_context_menu_alarm_sound),
                a.getString(R.string.audio_context_menu_share));
        assertEquals(all, contextMenu(a, 1));
        // With no phone type, the second entry, set as ringtone, is left out.
        shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        List<String> noPhone = new ArrayList<>(all);
        noPhone.remove(1);
        assertEquals(noPhone, contextMenu(a, 1));
    }

    private static List<String> contextMenu(Activity a, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, position).createContextMenu(menu);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Every item's id is the row's position, and the header is the row's title.
            assertEquals(position, menu.getItem(i).getItemId());
            entries.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals(rows(a).get(position).split("\\|")[0], menu.getHeaderTitle().toString());
        return entries;
    }

    @Test
    public void listIndexAndModesSurviveRecreationThroughTheService() throws Exception {
        // Gives this URL a known duration, so playing it can prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.example.org:8000/"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        row(open(), 2).performClick();
        controller.get().findViewById(R.id.indicator_shuffle).performClick();
        controller.get().findViewById(R.id.indicator_repeat).performClick();
        Host.run();
        assertEquals(expectedRows(controller.get().getResources(), 2), rows(controller.get()));
        // After recreation the screen must show index 2 again and use the very items the service
        // holds, not copies.
        controller.recreate();
        Activity a = controller.get();
        // The wait's result is not asserted; the assertEquals that follows reports any mismatch.
        Host.await(() -> rows(a).contains(expectedRows(a.getResources(), 2).get(2)));
        assertEquals(expectedRows(a.getResources(), 2), rows(a));
        Playlist held = Host.service(AudioService.class).getPlaylist();
        assertSame(held.getItem(0), ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(0));
        assertEquals(2, held.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, held.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, held.repeatMode);
    }
}
