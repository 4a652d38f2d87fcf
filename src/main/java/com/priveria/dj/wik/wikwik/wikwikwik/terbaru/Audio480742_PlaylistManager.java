/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A status value is kept in a field and also
 * written to shared preferences, so other components can query it through the static helpers. Load
 * stores its result in the static lastPlaylist, and expand and save act on that playlist, so a
 * load or setLastPlaylist call must come first. Cancel requests are caught in onStartCommand on
 * the main thread, where they set a flag and cancel the active loader or expander while a job is
 * still running.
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

public class Audio480742_PlaylistManager extends IntentService {

	// Action, extra and preference names are rooted in this class's package
	private static final String pkg = Audio480742_PlaylistManager.class.getName().substring(0,
			Audio480742_PlaylistManager.class.getName().lastIndexOf('.') + 1);
	/**
	 * Serves both as the shared preferences file name and, through ns, as the prefix of every
	 * action and broadcast name.
	 */
	private static final String prefsName = pkg + "Audio480742.PlaylistManager";
	private static final String ns = prefsName + '.';
	/**
	 * Extra keys use the package prefix plus a fixed "PlaylistManager" segment, not prefsName, so
	 * they do not start with ns.
	 */
	private static final String extraNs = pkg + "PlaylistManager.extra.";

	static final String ACTION_LOAD = ns + "action.LOAD";
	static final String ACTION_EXPAND = ns + "action.EXPAND";
	static final String ACTION_SAVE = ns + "action.SAVE";
	static final String ACTION_CANCEL = ns + "action.CANCEL";
	static final String EXTRA_FILENAME = extraNs + "FILENAME";
    static final String EXTRA_DESCRIPTION_RES_ID = extraNs + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILES_RES_ID = extraNs + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = extraNs + "TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = extraNs + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = extraNs + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_PLAYLIST_AGE = extraNs + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = extraNs + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = extraNs + "PLAYLIST_ID";

    /**
     * Broadcast actions
     */
    public static final String ACTION_PLAYLIST_LOADED_BROADCAST = ns + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = ns + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = ns + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED_BROADCAST = ns + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR_BROADCAST = ns + "broadcast.ERROR";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Written only by setStatus, which mirrors it to preferences; broadcasts read this field for
     * their EXTRA_STATUS value.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand and onDestroy read and change them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

    /**
     * Static, so it outlives one service instance; it is shared between requests and with callers
     * of getLastPlaylist and setLastPlaylist.
     */
    private static Playlist lastPlaylist;

    public Audio480742_PlaylistManager() {
        super("Audio480742_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent out = new Intent(Audio480742_PlaylistManager.ACTION_LOAD, null, context, Audio480742_PlaylistManager.class);
        out.putExtra(Audio480742_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which tests age only when
        // the limit is above zero; without this extra the limit would default to one day.
        out.putExtra(Audio480742_PlaylistManager.EXTRA_MAX_PLAYLIST_AGE, 0L);
        return out;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		if ((status != PlaylistManagerStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
        	playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio480742_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE, 86400000L);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, and it overrides any result:
                    // the cancel flag or a cancelled loader or expander gives CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // lastPlaylist is replaced only on a successful load, so a failed
                                // load leaves the previous playlist for expand and save.
                                lastPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING, and
                            // that status name goes out so receivers can tell the reasons apart.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audio480742_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Taken once, so a change to lastPlaylist during expansion does not affect this
                // request.
                final Playlist playlistToExpand = lastPlaylist;
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // Each of the four resource IDs is passed to getStringArray without a check,
                    // so the caller must supply a valid string-array ID for every one.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTION_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even when the extra is true. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
                    // A cancel that arrives before expansion starts ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        expandedPlaylist = null;
                        return;
                    } else {
                        final Resources resources = playlistToExpand != null ? getResources() : null;
                        if (resources != null) {
                            // A new expander is made for each request and stored in the field, so
                            // onStartCommand and onDestroy can cancel it while addTracks runs.
                            playlistExpander = playlistToExpand != null ? new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name) : null;
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The folder and the expand, shuffle and repeat modes are copied
                                // from the source playlist, so the expanded playlist keeps them.
                                playlistExpander.folder = playlistToExpand.folder;
                                playlistExpander.expandMode = playlistToExpand.expandMode;
                                playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
                                playlistExpander.repeatMode = playlistToExpand.repeatMode;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // Cancellation is tested before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService is given playlistToExpand, before lastPlaylist is replaced
                        // by the expanded playlist.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread right after the EXPANDED
                        // broadcast, so any SAVED or error broadcast follows it.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio480742_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // Saves whatever lastPlaylist holds at this moment; savePlaylist reports an error
                // when it is null.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (Audio480742_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread for each start request before the intent is queued, so a
        // cancel takes effect while onHandleIntent is busy with an earlier job.
        if (intent != null) {
            if (Audio480742_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued, and onHandleIntent ignores
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on failure, cancellation, staleness or a missing file, and sets a status for
     * each case except cancellation, which the caller reports.
     */
    private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillisecs) {
    	Playlist out;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
            try {
                // The time is taken before load, so the age is measured from when the request
                // started.
                final long t = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.hasFailed()) setStatus(PlaylistManagerStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    out = null;
                } else {
                    final long age = t - playlistLoader.timestamp;
                    // With the default limit of 86400000 and a timestamp 90000000 ms before t, the
                    // age exceeds the limit and the playlist is STALE. A negative age, from a
                    // timestamp later than t, is also stale.
                    if ((maxPlaylistAgeMillisecs > 0) && ((age < 0) || (age > maxPlaylistAgeMillisecs))) {
                        setStatus(PlaylistManagerStatus.STALE);
                        out = null;
                    } else {
                        // A playlist is created only when it is fresh, and AudioService hears
                        // about it only after FRESH is set.
                        out = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(out);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
                out = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                out = null;
            }
        } else {
            out = null;
        }
        return out;
    }

    /**
     * On success it reports SAVED and returns early. Null or empty input, or an IOException, falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Replacing the loader field lets onDestroy see the loader that is saving, and its
            // SAVING check then leaves it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the new value as soon as
     * this returns; it blocks only the worker thread.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, and filename and playlist ID are added only
     * when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the persisted value, so it still returns the last status set after the service has
     * stopped; with no stored value it returns UNKNOWN.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        final PlaylistManagerStatus out;
        final SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            out = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        } else {
            out = PlaylistManagerStatus.UNKNOWN;
        }
        return out;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistManagerStatus status = getStatus(context);
        return (status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistManagerStatus status = getStatus(context);
        return (status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistManagerStatus status = getStatus(context);
        return status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Prefix of all action and broadcast names; extra keys do not share it.
     */
    public static String getActionPrefix() {
        return ns;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Lets a caller supply the playlist that later expand and save requests work on, without
     * loading one from a file.
     */
    static void setLastPlaylist(final Playlist playlist) {
        lastPlaylist = playlist;
    }
}
