/*
 * Runs playlist work on a single background worker thread: loading from a file, expanding the
 * current playlist with tracks from string-array resources, and saving it to a file. Each request
 * arrives as an intent, and the result goes out as a local broadcast. The status is kept both in a
 * field and in a private SharedPreferences file, so static helpers such as getStatus and
 * isLoadingOrExpanding can read it from any context. The static currentPlaylist is what EXPAND and
 * SAVE work on. LOAD and EXPAND replace it. A CANCEL intent is caught in onStartCommand on the
 * calling thread, so it can stop work the worker is still doing.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves a playlist on a background worker thread, reporting
 * the results through local broadcasts.
 */
public class Audio481099_PlaylistManager extends IntentService {
    /**
     * Returns PREFIX. The action and broadcast names below begin with the same text but are
     * written out in full; the extra names do not begin with it.
     */
    public static String getPlaylistPrefix() {
        return PREFIX;
    }

    private static final String PREFIX = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.";
    private static final String PREFS_NAME = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name and getStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default maximum file age used only when a LOAD intent has no age extra at all: 24 × 60 × 60
     * × 1000 ms.
     */
    private static final long NUM_MILLISECONDS_IN_A_DAY = 86400000L;

    /**
     * Static, so it is shared by every instance and stays set after the service is destroyed. It
     * is read by EXPAND and SAVE and written by LOAD, EXPAND and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The worker thread writes these volatile fields, while onStartCommand and onDestroy read or
     * change them on the main thread. The loader and expander are kept here so a cancel can reach
     * the one in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only in onStartCommand when a CANCEL arrives. Nothing shown clears it, so any LOAD or
     * EXPAND handled later by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * must use a non-arg constructor as the framework will call that automatically
     */
    public Audio481099_PlaylistManager() {
        super("Audio481099_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file,
     * regardless of the file's age.
     *
     * @see android.app.IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Names this service's class explicitly, so the intent goes to this component and not to
        // any other that matches the action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio481099_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * helper method for use by onHandleIntent() only
     *
     * @param filename           from which to load the playlist
     * @param maxFileAgeInMillis if positive and the file is older than this value then don't load
     * @return the loaded playlist, or null if the loading was interrupted, or couldn't load for
     * some reason
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeInMillis) {
        Playlist playlist = null;
        // The new loader is stored in the field before load() runs, so a CANCEL or onDestroy on
        // the main thread can set its state to CANCELLED partway through the load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (null != playlistLoader) {
            try {
                // Now is taken before loading, so the time the load takes does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A failure sets ERROR_LOADING. A cancel returns null without changing the status,
                // which stays at what the caller set (LOADING); the caller then checks whether this
                // was a cancellation.
                if (playlistLoader.hasFailed()) setStatus(PlaylistManagerStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return playlist;
                }
                // For example, with the one-day default and a timestamp 90,000,000 ms old, fileAge
                // > 86,400,000, so the result is STALE. A negative age means the timestamp is in
                // the future, and that is also treated as stale.
                long fileAge = now - playlistLoader.timestamp;
                if (maxFileAgeInMillis > 0L && (fileAge < 0 || fileAge > maxFileAgeInMillis)) {
                    setStatus(PlaylistManagerStatus.STALE);
                    return null;
                }
                // The playlist is built and AudioService is told only after the load has neither
                // failed nor been cancelled and the age check has passed.
                playlist = playlistLoader.createPlaylist(this);
                setStatus(PlaylistManagerStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus stored, so callers outside the worker (for example UI code
     * with only a context) can query it. It returns UNKNOWN if nothing has been written yet. The
     * stored string always comes from stat.name(), which is why valueOf can map it back.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus stat = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences playlistPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != playlistPrefs) {
            if (playlistPrefs.contains(PREF_STATUS)) {
                stat = PlaylistManagerStatus.valueOf(playlistPrefs.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return stat;
    }

    /**
     * Lets other classes set the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*package*/
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistManagerStatus.EXPANDING == getStatus(contextWrapper);
    }

    /**
     * True while the worker is loading or expanding, because onHandleIntent writes LOADING or
     * EXPANDING before it starts that work.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus stat = getStatus(contextWrapper);
        if (PlaylistManagerStatus.LOADING == stat || PlaylistManagerStatus.EXPANDING == stat) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus stat = getStatus(contextWrapper);
        if (PlaylistManagerStatus.SAVING == stat || PlaylistManagerStatus.EXPANDING == stat) {
            return true;
        }
        return false;
    }

    /**
     * For use by onHandleIntent only
     *
     * @param playlist the playlist to be saved
     * @param filename to which the playlist is to be saved
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast, without touching any file.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistManagerStatus.SAVING);
        // Wraps the playlist in a loader kept in the field. onDestroy checks for SAVING and leaves
        // this loader alone, so a save in progress is not cancelled there.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (null == playlistLoader) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            // SAVED is recorded before the broadcast goes out, so a receiver calling getStatus
            // sees the final state.
            setStatus(PlaylistManagerStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intent);
        } catch (IOException ex) {
            ex.printStackTrace();

            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * writes the passed status into the shared preferences file
     *
     * @param stat status being set
     */
    private void setStatus(PlaylistManagerStatus stat) {
        // The field is updated as well as the preferences because broadcastError and the
        // NOT_LOADED broadcast read the field directly.
        status = stat;
        SharedPreferences playlistPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != playlistPrefs) {
            SharedPreferences.Editor editor = playlistPrefs.edit();
            if (null != editor) {
                editor.putString(PREF_STATUS, stat.name());
                // commit() writes synchronously, so by the time setStatus returns, getStatus on
                // any thread already returns the new value.
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status in the error broadcast so a receiver can tell which failure happened
     * (for example NOT_FOUND or CANCELLED_EXPANDING). The filename and playlist id are added only
     * when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before it delivers any intent to onHandleIntent, so the
        // broadcast manager is ready before any result is sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any loading or expansion still in progress when the service is destroyed,
     * but leaves a running save alone.
     */
    @Override
    public void onDestroy() {
        // A load is cancelled only while it is pending or running and no save is in progress. The
        // state is set directly, the same way onStartCommand cancels a loader.
        if (PlaylistManagerStatus.SAVING != status && null != playlistLoader &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != playlistExpander &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests.
     * This method is invoked on the worker thread with a request to process.
     * Intents are queued sequentially on this thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and the status is left unchanged.
        if (null == intent) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded first, so isLoadingOrExpanding reports true for the whole
            // request, including the checks on the filename.
            setStatus(PlaylistManagerStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent always puts 0 here. The one-day default applies only to intents
            // built elsewhere that leave out the extra.
            long maxFileAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, NUM_MILLISECONDS_IN_A_DAY);
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxFileAgeInMillis);
            // Any of the three cancel signals turns the result into CANCELLED_LOADING with an
            // error broadcast, even if loadPlaylist returned a playlist.
            if (cancelled || (null != playlistLoader && playlistLoader.isCancelled()) ||
                    (null != playlistExpander && playlistExpander.isCancelled())) {
                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (null != playlist) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is updated before the broadcast, so a receiver calling
                // getCurrentPlaylist already gets the new playlist.
                currentPlaylist = playlist;

                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(loadedIntent);
            }
            else {
                // this playlist couldn't be loaded, broadcast the fact
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // At this point the status is the reason the load gave no playlist, such as STALE,
                // NOT_FOUND or ERROR_LOADING, and it is passed on so receivers can tell these
                // apart.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(notLoadedIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistManagerStatus.EXPANDING);

            // Takes a snapshot of the shared playlist, so the expansion works on one consistent
            // base even if setCurrentPlaylist is called during it.
            Playlist basePlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId = null;
            if (null != basePlaylist) {
                playlistId = basePlaylist.id;
                // expand and possibly save the playlist
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save happens only if the flag was set and the filename is not the empty
                // string.
                boolean saveFlag = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }
                else {
                    Resources resources = basePlaylist != null ? this.getResources() : null;
                    if (null != resources) {
                        // The expander takes the base playlist's id and name, then its folder and
                        // modes, so the expanded playlist keeps the same identity and playback
                        // settings.
                        playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (null != playlistExpander) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.folder = basePlaylist.folder;
                            playlistExpander.expandMode = basePlaylist.expandMode;
                            playlistExpander.shuffleMode = basePlaylist.shuffleMode;
                            playlistExpander.repeatMode = basePlaylist.repeatMode;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives while addTracks or build is running is checked here, after
                // building, and any result is thrown away.
                if (null != playlistExpander && playlistExpander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (null != expandedPlaylist) {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(basePlaylist);
                    if (null != expandedPlaylist) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared current one before the
                        // EXPANDED broadcast, just as a successful load does.
                        currentPlaylist = expandedPlaylist;

                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so the status moves on from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveFlag) {
                        // we must save the playlist
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    // this is an error condition
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            else {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither a filename nor a playlist id.
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here so isSavingOrExpanding is true at once. savePlaylist sets it
            // again after its own checks.
            setStatus(PlaylistManagerStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist playlist = currentPlaylist;

            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is done in onStartCommand()
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. This lets a CANCEL reach work that
        // the busy worker thread is still doing; if it waited in the queue, it would only run
        // after that work had finished.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != playlistLoader) {
                    // stop any playlist loading in progress
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != playlistExpander) {
                    // stop any playlist expansion in progress
                    playlistExpander.cancel();
                }
                // After stopSelf, super.onStartCommand still queues the CANCEL intent, and
                // onHandleIntent returns on it without doing anything.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
