/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading from a file,
 * expanding the current playlist with tracks from string-array resources, and saving. Each job
 * records its progress as a PlaylistManagerStatus in both the status field and private
 * SharedPreferences, so static helpers such as readStatus can query it from any context. Outcomes
 * are then reported as in-process broadcasts. The static currentPlaylist links the jobs: a load or
 * expansion stores its result there, and expand and save read from it. A cancel intent is caught
 * in onStartCommand on the main thread, which flags the volatile fields the worker checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio480746_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.";
    private static final String ACTION_BASE = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480746.PlaylistManager.";
    /**
     * SharedPreferences file that holds only the PREF_STATUS key, which stores the name of a
     * PlaylistManagerStatus constant.
     */
    private static final String PREFS_NAME = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480746.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_BROADCAST_PREFIX = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480746.PlaylistManager.broadcast.";
    //======================================= INTENT-BROADCAST MESSAGE TYPES ===========
    public static final String MESSAGE_KEY_STATUS = PACKAGE + "PlaylistManager.extra.STATUS";
    /**
     * Holds the same string as EXTRA_FILENAME, so the filename in a request and in a broadcast use
     * one key.
     */
    public static final String MESSAGE_KEY_FILENAME = PACKAGE + "PlaylistManager.extra.FILENAME";
    public static final String MESSAGE_KEY_PLAYLIST_ID = PACKAGE + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String MESSAGE_ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String MESSAGE_ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String MESSAGE_ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String MESSAGE_ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String MESSAGE_ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    //=============================================== INTENT ACTIONS ===================
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    //=============================================== INTENT EXTRAS ====================
    private static final String EXTRA_FILENAME = PACKAGE + "PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; zero or less accepts a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These four extras are resource ids of string arrays read by the expand action; each must
     * name an existing array, since the default of 0 makes Resources.getStringArray throw.
     */
    private static final String EXTRA_FILES_RES_ID = PACKAGE + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Last status saved on this instance; broadcastError and the not-loaded broadcast copy its
     * name, so saveStatus must run before them.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Used both for loading and saving, so onDestroy skips cancelling it while status is SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    public Audio480746_PlaylistManager() {
        super("Audio480746_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file,
     * whatever the age of the file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio480746_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null if the file is stale, missing or unreadable, or if the loader was cancelled or
     * failed. A failed loader saves ERROR_LOADING; a cancelled one saves no status here, so the
     * LOADING status set by the caller stays in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel it
        // while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistManagerStatus statusError = null;
            try {
                // Taken before load so the file age is measured from the start of the request.
                long thisTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) saveStatus(PlaylistManagerStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // For example, with the one-day default of 86400000 ms and a timestamp two days
                // old, fileAge is 172800000, which exceeds the limit and marks the file STALE; a
                // negative age, meaning a timestamp later than now, is also stale when a limit is
                // set.
                long fileAge = thisTime - loader.timestamp;
                // a maximum age of zero or less accepts a file of any age
                if (maxAgeMillis > 0L  &&  (fileAge < 0L  ||  fileAge > maxAgeMillis)) {

                    saveStatus(PlaylistManagerStatus.STALE);
                    return null;
                }
                // Only a fresh, fully loaded file reaches here; AudioService is notified before
                // onHandleIntent checks for cancellation or broadcasts.
                playlist = loader.createPlaylist(this);
                saveStatus(PlaylistManagerStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException excFileNotFound) {
                // FileNotFoundException is caught before its parent IOException so a missing file
                // gets NOT_FOUND instead of ERROR_LOADING.
                statusError = PlaylistManagerStatus.NOT_FOUND;
            } catch (IOException e) {
                statusError = PlaylistManagerStatus.ERROR_LOADING;
                e.printStackTrace();
            }
            if (statusError != null) {
                saveStatus(statusError);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN if no status was ever saved. valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistManagerStatus constant.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        SharedPreferences sp;
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null  &&  sp.contains(PREF_STATUS)) {
            String statusStr = sp.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name());
            status = PlaylistManagerStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast, without creating a loader.
        if (playlist == null  ||  filename == null  ||  "".equals(filename)) {
            saveStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        saveStatus(PlaylistManagerStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast so a receiver that calls readStatus sees
                // the final state.
                saveStatus(PlaylistManagerStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(MESSAGE_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(MESSAGE_KEY_FILENAME, filename);
                broadcaster.sendBroadcast(intent);

            } catch (IOException ex) {
                ex.printStackTrace();
                saveStatus(PlaylistManagerStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }

        }
    }

    /**
     * Updates the field and the shared preference together; commit writes synchronously on the
     * calling worker thread, so the stored value is in place before the next step runs.
     */
    private void saveStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(MESSAGE_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was last saved, which is why every caller saves the failing
        // status first.
        intent.putExtra(MESSAGE_KEY_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(MESSAGE_KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(MESSAGE_KEY_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * These helpers read the stored status, so they answer for whatever instance last wrote it and
     * work from any ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save loader, so it is left running; otherwise a
        // pending or running load is marked cancelled.
        if (status != PlaylistManagerStatus.SAVING) {
            if((loader != null) && (loader.isPending() || loader.isRunning())){
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null  &&  (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so a load that is cancelled inside loadPlaylist keeps
                // it until the cancel check below.
                saveStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours; it applies only when the intent lacks the extra, not
                // when createLoadIntent sets 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null  ||  "".equals(filename)) {
                    saveStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

                // This check runs after loadPlaylist and overrides any status it saved, so a
                // cancelled load ends as CANCELLED_LOADING.
                if (cancelled
                        || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())
                        ) {
                    this.saveStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        //notify that the playlist was loaded
                        Intent i = new Intent();
                        i.setAction(MESSAGE_ACTION_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(MESSAGE_KEY_FILENAME, filename);
                        i.putExtra(MESSAGE_KEY_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    }
                }
                else {
                    // Covers stale, missing and failed files alike; receivers tell them apart by
                    // the status extra.
                    Intent i = new Intent();
                    i.setAction(MESSAGE_ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(MESSAGE_KEY_STATUS, status.name());
                    i.putExtra(MESSAGE_KEY_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Stored before the null check so isExpanding reports true from the start of the
                // request.
                saveStatus(PlaylistManagerStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    saveStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, since only the empty string is excluded;
                // savePlaylist then rejects it with ERROR_SAVING after the expanded broadcast.
                boolean saveAfterExpanding = ((! "".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;
                // A cancel that arrived before the expander exists stops here, reporting the
                // playlist id.
                if (cancelled) {
                    saveStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The expander takes id, name and the other metadata from the current
                        // playlist, then adds tracks from the four arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            // All four arrays are read on this worker thread and passed to
                            // addTracks in the order files, titles, descriptions, track types.
                            String files[] = res.getStringArray(filesResId);
                            String titles[] = res.getStringArray(titlesResId);
                            String descriptions[] = res.getStringArray(descriptionsResId);
                            String trackTypes[] = res.getStringArray(trackTypesResId);
                            // Folder and the three modes are copied so the expanded playlist keeps
                            // the settings of the one it replaces.
                            expander.folder = playlist.folder;
                            expander.expandMode = playlist.expandMode;

                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel from onStartCommand during addTracks or build is detected here and ends
                // the request without touching currentPlaylist.
                if (expander != null && expander.isCancelled()) {
                    saveStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    saveStatus(PlaylistManagerStatus.EXPANDED);
                    // AudioService receives the playlist that was expanded, while currentPlaylist
                    // is switched to the new expanded object just below.
                    AudioService.onPlaylistExpanded(playlist);
                    //notify that the playlist was expanded
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(MESSAGE_ACTION_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(MESSAGE_KEY_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(i);
                    }
                    // Saving runs in the same request after the expanded broadcast, so the status
                    // moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    saveStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist stores SAVING again, or ERROR_SAVING when there is no current
                // playlist or filename.
                saveStatus(PlaylistManagerStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel acts on
        // the job the worker is running now instead of waiting its turn.
        if (intent != null  &&  ACTION_CANCEL.equals(intent.getAction()))  {
            this.cancelled = true;
            if (loader != null) {loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
            if (expander != null) {expander.cancel();}
            // Asks the system to stop the service; onDestroy then cancels any loader or expander
            // still pending or running.
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
