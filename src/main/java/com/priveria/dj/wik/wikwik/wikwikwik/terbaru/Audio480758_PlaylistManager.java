/*
 * Runs playlist work (load, expand from resource arrays, save, cancel) on the IntentService worker
 * thread, one intent at a time, and reports each outcome as a local broadcast. Each step writes a
 * PlaylistManagerStatus to SharedPreferences, so other components can query progress through
 * readStatus and the is… helpers without binding to the service. The working playlist lives in the
 * static currentPlaylist: a load sets it, an expand reads it and replaces it with the expanded
 * result, and a save writes whatever it holds. An expand or save therefore needs a prior
 * successful load or a setCurrentPlaylist call. A cancel intent sets flags from the main thread
 * that the worker checks between steps.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Playlist.PlaylistExpander;
import com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio480758_PlaylistManager extends IntentService {

	public Audio480758_PlaylistManager() {
		super("Audio480758_PlaylistManager");
	}

	static final String ACTION_PREFIX = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480758.PlaylistManager.";
	public static final String EXTRA_PREFIX = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.";
	static final String BROADCAST_PREFIX = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480758.PlaylistManager.broadcast.";

	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Age limit in milliseconds for a loaded file; a value of zero or below accepts the file at
	 * any age.
	 */
	static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * In-memory copy of the status; setStatus keeps it and the stored preference in step, and
	 * error broadcasts send this value.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared by every instance of the service and by callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The max age of 0 makes loadPlaylist skip the freshness check, so a file loaded through this
	 * intent is never reported as STALE.
	 */
	static Intent loadIntent(Context cntxt, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, cntxt, Audio480758_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	static final String PREFS_NAME = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480758.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that matches no PlaylistManagerStatus
	 * constant makes valueOf throw.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences p = contextWrapper.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (p != null && p.contains(STATUS_KEY))
			result = PlaylistManagerStatus.valueOf(p.getString(STATUS_KEY, PlaylistManagerStatus.UNKNOWN.name()));
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status, which stays until the next setStatus call, so it can
	 * still show EXPANDING or LOADING after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistManagerStatus s = readStatus(contextWrapper);
		return s == PlaylistManagerStatus.LOADING || s == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistManagerStatus s = readStatus(contextWrapper);
		return s == PlaylistManagerStatus.SAVING || s == PlaylistManagerStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while saving, so stopping the service does not abort a save already
	 * under way; a running or pending expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		// Check loader
		if (this.status != PlaylistManagerStatus.SAVING && this.loader != null) {
			if (this.loader.isRunning() || this.loader.isPending())
				this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		// Check expander
		PlaylistExpander e = this.expander;
		if (e != null && (e.isRunning() || e.isPending()))
			e.cancel();
		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(STATUS_KEY, status.name());
				e.commit();
			}
		}
	}

	/**
	 * Receivers learn the reason from EXTRA_STATUS, so callers must set the failing status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast and
	 * no write.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistManagerStatus.SAVING);
		// Replacing the loader here means a later CANCEL targets this saving loader.
		this.loader = new PlaylistLoader(p);
		if (this.loader != null) {
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistManagerStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled or too old. The age is measured
	 * from the time captured before the read: with maxAge 86400000 and a file timestamp 1000 ms
	 * before now, cacheAge is 1000, so the playlist is built and marked FRESH; a timestamp later
	 * than now gives a negative age, which counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		this.loader = new PlaylistLoader();
		if (this.loader != null)
			try {
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// On a cancelled read, the status is left as the caller set it and null is
				// returned; a failed one sets ERROR_LOADING.
				if (this.loader.hasFailed()) setStatus(PlaylistManagerStatus.ERROR_LOADING);
				if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
					long cacheAge = now - this.loader.timestamp;
					if (maxAge <= 0 || (cacheAge >= 0 && cacheAge <= maxAge)) {
						result = this.loader.createPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else
						setStatus(PlaylistManagerStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		return result;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				// Load playlist
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day (86400000 ms) are treated as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
						86400000L);
				if (filename != null && !"".equals(filename)) {
					// Load playlist from disk
					final Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist read during a
					// cancelled run is discarded and the status set by loadPlaylist is replaced
					// with CANCELLED_LOADING.
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander
									.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						// Got a playlist
						Playlist loadedPlaylist = null;
						if (p != null) {
							// Send playlist to activity
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = p;
							// Later EXPAND and SAVE intents work on this playlist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									p.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Unable to read playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status tells receivers why nothing was loaded, for example
						// STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status
								.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Expansion works on currentPlaylist, so it fails with ERROR_EXPANDING when no
				// playlist has been loaded or set.
				setStatus(PlaylistManagerStatus.EXPANDING);

				// Raw playlist data
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is requested only by the extra; an empty filename turns it off, while a
				// null one passes this test and then fails inside savePlaylist as ERROR_SAVING.
				boolean saveAfterExpanding = !"" //$NON-NLS-1$
						.equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				// A cancel received earlier in this service instance stops expansion before any
				// resources are read, since the flag is never cleared.
				if (this.cancelled) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources r = getResources();
					if (r != null) {
						this.expander = new PlaylistExpander(playlist.id, playlist.name);
						if (this.expander != null) {
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r
									.getStringArray(descriptionsResId);
							final String[] trackTypes = r
									.getStringArray(trackTypesResId);
							// The asset folder and the modes are copied so that the expanded playlist
							// keeps them.
							this.expander.folder = playlist.folder;
							this.expander.shuffleMode = playlist.shuffleMode;
							this.expander.repeatMode = playlist.repeatMode;
							this.expander.expandMode = playlist.expandMode;
							expandedPlaylist = this.expander.addTracks(files,
									titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// A cancel that arrived during addTracks or build is checked here, after the work,
				// so its result is dropped.
				if (this.expander != null && this.expander.isCancelled()) {
					// Cancelled while expanding playlist
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (expandedPlaylist != null) {
					// Finished expanding playlist
					setStatus(PlaylistManagerStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later SAVE intent
						// writes the expanded version.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast, moving the status on to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding)
						// Save expanded playlist
						savePlaylist(expandedPlaylist, filename);

				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
		// cancel reaches the loader or expander while another intent is still being handled.
		// stopSelf then leads to onDestroy, and the super call still queues the CANCEL intent,
		// which onHandleIntent ignores.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
