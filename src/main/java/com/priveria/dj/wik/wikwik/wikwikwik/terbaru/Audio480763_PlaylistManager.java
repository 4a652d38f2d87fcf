/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. onStartCommand runs on the main thread and
 * acts on cancel intents at once by setting flags that the worker checks, which is why those
 * fields are volatile. Each step records its status both in a field and in private
 * SharedPreferences, so the static query methods can read it through any ContextWrapper. A loaded
 * or expanded playlist is kept in a static field that later expand and save intents act on; when
 * it is null, those end in ERROR_EXPANDING or ERROR_SAVING.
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

public class Audio480763_PlaylistManager extends IntentService {
	public static String getActionPrefix() {
		return "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480763.PlaylistManager.";
	}
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Results go out only through LocalBroadcastManager, so receivers must be registered in the
	 * same process and match these exact action strings.
	 */
	private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
	 + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
	 + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
	 + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
	 + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Private preferences file holding one string under the key "STATUS", the name of a
	 * PlaylistManagerStatus constant.
	 */
	private static final String PREFS_NAME = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480763.PlaylistManager";

	/**
	 * Static, so the playlist outlives each service instance; it is set when a load or expand
	 * broadcast is sent, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread; store holds the loader of the latest load or save.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;


	/**
	 * IntentService uses the name given to super for its worker thread.
	 */
	public Audio480763_PlaylistManager() {
		super("Audio480763_PlaylistManager");
	}
	// ** Static Methods ****************************************************************
	static Intent newLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness test in loadPlaylist, so a file that reads
		// without failure is accepted however old; an intent without this extra gets the one-day
		// default instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio480763_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the status last committed by setStatus, or UNKNOWN if none was ever stored. The
	 * stored text goes through valueOf, so it must name an existing constant.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper c) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(
		 PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS",
				 PlaylistManagerStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper c) {
		return (getStatus(c) == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistManagerStatus status = getStatus(c);
		return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistManagerStatus status = getStatus(c);
		return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist p) {
		Audio480763_PlaylistManager.currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return Audio480763_PlaylistManager.currentPlaylist;
	}

	// ** Overidden Methods *************************************************************
	@Override
	public void onDestroy() {
		// Clean up as best as possible if being stopped
		if (status != PlaylistManagerStatus.SAVING && store != null && (store.isPending()
		 || store.isRunning())) {
			// The loader is marked CANCELLED only when it is pending or running and the status is
			// not SAVING, so a save in progress is left untouched.
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called on the worker thread for each queued intent in turn, so load, expand and save never
	 * overlap within one instance. Every path sets a status before it broadcasts, since
	 * broadcastError and notifyPlaylistNotLoaded send the status current at that moment.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				 86400000L);
				// A null or empty filename skips loading; the error broadcast carries
				// ERROR_LOADING and, for null, no filename extra.
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation can arrive by three routes, the cancel flag, the loader or the
					// expander, and any one of them turns the result into CANCELLED_LOADING,
					// overwriting whatever status loadPlaylist left.
					if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (p != null) {
							notifyPlaylistLoaded(filename, p);
						} else {
							// Passes the status loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING.
							notifyPlaylistNotLoaded(filename, status);
						}
					} else {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				// Expanding works on the static current playlist, which only an earlier load or
				// expand sets; without it the result is ERROR_EXPANDING with neither extra.
				Playlist p = Audio480763_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					String playlistId = p.id;
					Playlist expandedPlaylist = null;
					int filesResId = intent.getIntExtra(
					 EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
					 EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
					 EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
					 EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A save afterwards needs the flag extra set to true and a filename other than
					// the empty string; savePlaylist turns a null name into ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(saveToFilename)
					 && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
					  false));
					if (!cancelled) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							if (expander != null) {
								// All four array IDs are preconditions: the extras default to 0,
								// which names no resource, so the sender must supply each one.
								String[] allFiles = r.getStringArray(filesResId);
								String[] allTitles = r.getStringArray(titlesResId);
								String[] allDescriptions = r.getStringArray(descriptionsResId);
								String[] allTrackTypes = r.getStringArray(trackTypesResId);
								// The expanded playlist keeps the id, name, folder and the expand,
								// shuffle and repeat modes of the current one.
								expander.folder = p.folder;
								expander.expandMode = p.expandMode;
								expander.shuffleMode = p.shuffleMode;
								expander.repeatMode = p.repeatMode;
								expandedPlaylist = expander.addTracks(allFiles, allTitles, allDescriptions, allTrackTypes).build();
							}
						}
					} else {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// A cancel that arrives while addTracks runs is seen here through the expander
					// and wins over any built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistManagerStatus.EXPANDED);
							// Order matters: AudioService hears first, then notifyPlaylistExpanded
							// replaces the static current playlist and broadcasts, and only then
							// does the optional save run, moving the status from EXPANDED to
							// SAVING and then SAVED or ERROR_SAVING.
							AudioService.onPlaylistExpanded(p);
							notifyPlaylistExpanded(expandedPlaylist);
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, saveToFilename);
							}
						} else {
							setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a null or empty filename
				// ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(),
				 intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onCreate() {
		// The broadcast manager must exist before any intent is handled, since every notify and
		// error method sends through it.
		super.onCreate();
		// Get a local broadcast manager instance
		this.localBroadcastManager = LocalBroadcastManager
		 .getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent joins the worker queue, so a cancel takes effect
	 * while a job is still running. cancelled is only ever set to true. The cancel intent is still
	 * passed to super and later reaches onHandleIntent, where its branch does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Returns the playlist only when the file was read without failure or cancellation and is
	 * fresh enough; otherwise returns null and leaves the reason in status as ERROR_LOADING, STALE
	 * or NOT_FOUND. A cancelled load sets no status here, so LOADING remains until onHandleIntent
	 * replaces it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The start time is taken before reading, so time spent loading does not count
				// toward the file's age.
				long startMillisecs = System.currentTimeMillis();
				store.load(this, filename);
				if (store.hasFailed()) setStatus(PlaylistManagerStatus.ERROR_LOADING);
				if (!store.isCancelled() && !store.hasFailed()) {
					long ageMillisecs = startMillisecs - store.timestamp;
					// Example with the one-day default of 86400000: a timestamp two days old gives
					// an age of 172800000, over the limit, so STALE; a timestamp later than the
					// start gives a negative age, also STALE. With a max age of 0 neither test
					// runs and the playlist is created.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistManagerStatus.STALE);
					} else {
						p = store.createPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
						// AudioService is told before the caller broadcasts, and the status is
						// already FRESH by then.
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Replaces store with a loader wrapping p; during the save the status is SAVING, which keeps
	 * onDestroy from cancelling it. Success broadcasts and returns early, and every other path
	 * falls through to the shared error ending.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistManagerStatus.SAVING);
				store = new Playlist.PlaylistLoader(p);
				if (store != null) {
					try {
						store.save(this, filename);
						setStatus(PlaylistManagerStatus.SAVED);
						notifyPlaylistSaved(filename);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so by the time a broadcast follows, getStatus already returns
	 * the new value.
	 */
	private void setStatus(PlaylistManagerStatus s) {
		this.status = s;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}
	/**
	 * Always carries the current status name; filename and playlist ID are added only when
	 * non-null, so receivers must treat them as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void notifyPlaylistLoaded(String filename, Playlist p) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static current playlist is set before sending, so a receiver that calls
			// getCurrentPlaylist sees the loaded one.
			Audio480763_PlaylistManager.setCurrentPlaylist(p);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The status parameter shadows the field; onHandleIntent passes the field itself.
	 */
	private void notifyPlaylistNotLoaded(String filename, PlaylistManagerStatus status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void notifyPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void notifyPlaylistExpanded(Playlist p) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with a load, the expanded playlist becomes current before receivers hear of it,
			// so a later save or expand works on it.
			Audio480763_PlaylistManager.setCurrentPlaylist(p);
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	
}
