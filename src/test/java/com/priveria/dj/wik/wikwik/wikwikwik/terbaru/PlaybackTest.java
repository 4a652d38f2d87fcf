/*
 * Drives Audio480738 under Robolectric with the AudioService that Host returns, and checks both
 * the views and the service's state. Every source reports a 90 s length. Each step that touches
 * the screen is followed by Host.run so that posted work settles before the assertions. Playback
 * time moves only through elapse, which advances the main looper's clock. Some tests destroy the
 * screen and call open again to check that state survives reopening.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Playback on Audio480738: the controls, the modes, share and errors, as the screen and AudioService join them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Track 1's URL: it ends the shared text for that track, and it keys the broken MediaInfo in
     * the error test. The app's list must name exactly this URL for those assertions to hold.
     */
    private static final String REMOTE = "http://media.example.org/djwikwik/remix1.mp3";
    private ActivityController<Audio480738> controller;
    private Audio480738 screen;
    private AudioService service;

    @Before
    public void setUp() {
        // Every source plays for 1:30 once prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // open is also called again partway through a test, after the old controller has been
        // destroyed.
        open();
    }

    private void open() {
        Host.start();
        // setup() carries the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(Audio480738.class).setup();
        screen = controller.get();
        service = Host.service(AudioService.class);
        Host.run();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
        // position must be a visible row.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(View v) {
        // performClick returns true only when a click listener ran, so a view without one fails
        // here rather than later.
        assertTrue(v.performClick());
        Host.run();
    }

    private void play(int position) {
        click(row(position));
        awaitPlaying();
    }

    private void awaitPlaying() {
        // The assertion message is the current title, so on a timeout the failure shows, for
        // example, an error title the screen put there.
        assertTrue(text(R.id.track_title), Host.await(() -> service.isPlaying()));
    }

    /** Lets playback time pass. (Robolectric also moves its clock a frame at a time while views redraw.) */
    private static void elapse(int ms) {
        // idleFor moves the paused main looper's clock forward by ms and runs every task that
        // falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.run();
    }

    @Test
    public void playButtonPlaysFirstTrackAndControlsFollow() {
        assertEquals("No track", text(R.id.track_title));
        // Nothing is selected yet: the index -1 the button sends becomes track 0.
        click(view(R.id.play));
        awaitPlaying();
        assertEquals("Wik Wik Intro 1", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(90000, ((SeekBar) view(R.id.seekbar)).getMax());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // 5500 ms is past 5 s but short of 6, so the elapsed label reads "0:05". The progress is
        // only bounded below because frames can add time.
        elapse(5500);
        assertEquals("0:05", text(R.id.time_current));
        assertTrue(((SeekBar) view(R.id.seekbar)).getProgress() >= 5000);
    }

    @Test
    public void draggingSeekBarSeeks() {
        play(1);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // Calls the listener the screen registered, with fromUser true as a drag would; 30000 ms
        // shows as "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        Host.run();
        // The upper bound of 31000 leaves room for time that passes during Host.run.
        assertTrue(service.getPosition() >= 30000 && service.getPosition() < 31000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksElapsedTimeAndPlayResumesWhereItPaused() {
        play(1);
        elapse(20000);
        click(view(R.id.pause));
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // Each 500 ms step toggles the paused elapsed time: hidden after the first step, shown
        // after the second.
        elapse(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        elapse(500);
        click(view(R.id.play));
        awaitPlaying();
        // Resuming continues from the 20 s reached before the pause, not from the start.
        assertTrue(service.getPosition() >= 20000 && service.getPosition() < 21000);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        assertEquals("Wik Wik Remix 1", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousChangeTrack() {
        play(0);
        click(view(R.id.next));
        // Waits for both conditions, because the service can report playing before the screen has
        // shown the new title.
        assertTrue(Host.await(() -> service.isPlaying() && "Wik Wik Remix 1".equals(text(R.id.track_title))));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(view(R.id.prev));
        assertTrue(Host.await(() -> service.isPlaying() && "Wik Wik Intro 1".equals(text(R.id.track_title))));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void stopFromMenuResetsControls() {
        play(1);
        elapse(3000);
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        assertTrue(Host.await(() -> service.isStopped()));
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
    }

    private int tint(int id) {
        return ((PorterDuffColorFilter) ((ImageButton) view(id)).getColorFilter()).getColor();
    }

    private int icon(int id) {
        return shadowOf(((ImageButton) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void repeatAndShuffleShowOnIconsAndApplyAfterReopening() {
        // Read while both modes are off; the shuffle indicator is later compared against this same
        // value, so both indicators share one off tint.
        int offTint = tint(R.id.indicator_repeat);
        // One tap from off selects ONE_TRACK and its icon.
        click(view(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        int allTint = tint(R.id.indicator_repeat);
        assertNotEquals(offTint, allTint);
        click(view(R.id.indicator_shuffle));
        int shuffleTint = tint(R.id.indicator_shuffle);
        assertNotEquals(offTint, shuffleTint);
        // Shuffle items also go on to the parent handler, so clickMenuItem reports false for them.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(offTint, tint(R.id.indicator_shuffle));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // Full teardown and then a fresh open: the tints must come back from what the screen
        // stored, and the service's modes are checked only after play(0).
        controller.pause().stop().destroy();
        open();
        assertEquals(allTint, tint(R.id.indicator_repeat));
        assertEquals(shuffleTint, tint(R.id.indicator_shuffle));
        play(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackEndGoesOnAsRepeatModeSays() {
        play(1);
        // 91000 ms passes the 90 s length. With repeat off, track 1 ends into track 2, and the end
        // of track 2, the last of the three, stops the service.
        elapse(91000);
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        elapse(91000);
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        // One tap from off sets ONE_TRACK, so track 1 is replayed and the index stays 1.
        click(view(R.id.indicator_repeat));
        play(1);
        elapse(91000);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        // With ALL_TRACKS, the end of the last track wraps to track 0.
        play(2);
        elapse(91000);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Wik Wik Intro 1", text(R.id.track_title));
    }

    private String sharedText() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsNowPlayingTextFromMenuAndRow() {
        play(1);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals("Listening to Wik Wik Remix 1 " + REMOTE, sharedText());
        // Builds the row's context menu directly instead of simulating a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(0).createContextMenu(menu);
        MenuItem share = null;
        // The last item in group 4 is taken as the share item, as the assertions that follow treat
        // it.
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == 4) share = menu.getItem(i);
        assertTrue(screen.onContextItemSelected(share));
        // An asset's file name is not shown, so it is not shared.
        assertEquals("Listening to Wik Wik Intro 1", sharedText());
    }

    @Test
    public void failingStreamIsRetriedOnceThenItsErrorIsTheTitle() {
        // The remote file breaks off one second into every attempt.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(90000, 0);
        broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), broken);
        // A one-element array, so the listener lambda can count each MediaPlayer created.
        int[] players = {0};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        play(1);
        elapse(1000);
        // After the first error one more player exists: the single retry, so playback still
        // reports playing.
        assertEquals(2, players[0]);
        assertTrue(service.isPlaying());
        elapse(1000);
        // The retry also fails at one second and no third player is made; the title then carries
        // the what and extra codes scheduled above.
        assertEquals(2, players[0]);
        assertTrue(service.isStopped());
        assertEquals("Wik Wik Remix 1 (MediaPlayer error 1, -1004)", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void transientFocusLossPausesAndGainResumesUnlessScreenHandedOver() {
        play(0);
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // The listener the app passed with its last focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.run();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.run();
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // The screen is stopped while focus is transiently lost, and the gain that follows its
        // restart must leave playback paused.
        controller.pause().stop();
        Host.run();
        controller.restart().resume();
        Host.run();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.run();
        assertTrue(service.isPaused());
    }

    @Test
    public void playForAnotherListLoadsThatListThenPlays() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen);
        builder.folder = "Audio480742/playlist_911739_793900_480742";
        builder.playlistId = Audio480742.class.getName();
        builder.addTracks(screen, R.array.Audio480742_track_files, R.array.Audio480742_track_titles,
                R.array.Audio480742_track_descriptions, R.array.Audio480742_track_types);
        // Saves Audio480742's list to the file that the load intent names, so the service can load
        // it before playing.
        new Playlist.PlaylistLoader(builder.build()).save(screen, "Audio480742_playlist.json");
        Intent load = Audio480742_PlaylistManager.createLoadIntent(screen, "Audio480742_playlist.json");
        // A play request for a list the service does not hold: it carries the PendingIntent that
        // loads the list, and it passes only when index 1 of Audio480742's list ends up playing.
        Intent play = new Intent(service.getPlayAction(), null, screen, AudioService.class)
                .putExtra(Host.P + "extra.TRACK_INDEX", 1)
                .putExtra(Host.P + "extra.PLAYLIST_ID", Audio480742.class.getName())
                .putExtra(Host.P + "extra.TITLE", "Wik Wik Remix 2")
                .putExtra(Host.P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(screen, 1, load, PendingIntent.FLAG_IMMUTABLE));
        screen.startService(play);
        assertTrue(Host.await(() -> service.isPlaying()));
        assertEquals(Audio480742.class.getName(), service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void anotherScreenTakesTheServiceOver() {
        play(0);
        // A second screen is built while the first is still alive; tapping its row 1 moves the
        // service onto that screen's list.
        Audio480763 other = Robolectric.buildActivity(Audio480763.class).setup().get();
        Host.run();
        RecyclerView list = other.findViewById(R.id.recycler);
        click(list.findViewHolderForAdapterPosition(1).itemView);
        assertTrue(Host.await(() -> service.isPlaying() && Audio480763.class.getName().equals(service.getPlaylist().id)));
        assertEquals("Wik Wik Remix 6", ((TextView) other.findViewById(R.id.track_title)).getText().toString());
        assertEquals("1:30", ((TextView) other.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, other.findViewById(R.id.pause).getVisibility());
    }
}
