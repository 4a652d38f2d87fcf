/*
 * Handles playlist work on the IntentService worker thread, one queued intent at a time. LOAD
 * reads a saved playlist through Playlist.PlaylistLoader. EXPAND rebuilds the current playlist
 * with tracks from string-array resources through Playlist.PlaylistExpander, and SAVE writes the
 * current playlist to a file. Every step records a PlaylistManagerStatus through setStatus, which
 * keeps it in a field and in shared preferences so the static helpers can read it from any
 * context. Results go out as local broadcasts, and the loaded or expanded playlist stays in a
 * static field, while CANCEL is caught in onStartCommand on the main thread so it can flag work
 * already running.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio480752_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast string here begins with the text getActionPrefix returns.
	 */
	private static final String ACTION_LOAD = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480752.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480752.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480752.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480752.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480752.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480752.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480752.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480752.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a different prefix from the actions (no Audio480752 segment), so
	 * getActionPrefix does not match them.
	 */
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
	 * Preference file and key holding the last status name, which outlives this service instance
	 * and is what getStatus reads.
	 */
	private static final String PREFS_NAME = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480752.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Assigned in onCreate, which the framework runs before any onHandleIntent, so every broadcast
	 * below can use it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it survives service destruction; LOAD and EXPAND results replace it, and
	 * setCurrentPlaylist lets other code replace it too.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Only onStartCommand sets this, and nothing clears it, so every later LOAD or EXPAND handled
	 * by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * The name passed to IntentService becomes the worker thread name.
	 */
	public Audio480752_PlaylistManager() {
		super("Audio480752_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check; an intent without this extra would get
	 * onHandleIntent's one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio480752_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist or null, leaving the reason in status; it tells AudioService but leaves
	 * storing currentPlaylist to the caller.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		try {
			playlistLoader = new Playlist.PlaylistLoader();
			if (playlistLoader != null) {
				// Taken before loading so the age is measured from when the load began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);

				// An error sets ERROR_LOADING; a cancel returns null without a status change, so
				// the caller still sees LOADING and decides what to report.
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					return null;
				}
				if (playlistLoader.isCancelled()) {
					return null;
				}

				// A positive max age rejects playlists saved too long ago (or in the future)
				long age = now - playlistLoader.timestamp;
				// Example: with the one-day default of 86,400,000 ms and a playlist saved two days
				// ago, age is 172,800,000, which exceeds the limit, so the result is STALE.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistManagerStatus.STALE);
					return null;
				}

				Playlist pl = playlistLoader.createPlaylist(this);
				setStatus(PlaylistManagerStatus.FRESH);
				AudioService.onPlaylistLoaded(pl);
				return pl;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistManagerStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * valueOf throws if the stored name matches no PlaylistManagerStatus constant, so renaming a constant
	 * breaks statuses already saved.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN when nothing has been stored yet.
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			String statusName = settings.getString(PREF_STATUS,
					PlaylistManagerStatus.UNKNOWN.name());
			status = PlaylistManagerStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480752.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * A null playlist, a null or empty name and an IOException all end in the same ERROR_SAVING
	 * status and error broadcast; result turns true only after save returns.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean result = false;
		if (null != playlist && null != fileName && !"".equals(fileName)) {
			setStatus(PlaylistManagerStatus.SAVING);
			// Replacing playlistLoader lets onDestroy see this loader, and onDestroy leaves it
			// alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					result = true;
					setStatus(PlaylistManagerStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!result) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The field is updated before the synchronous commit, so a broadcast built right after uses
	 * the new name and getStatus in other components sees it once commit returns.
	 */
	private void setStatus(PlaylistManagerStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, playlistStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Reads the status field, so each caller sets the status first; the file name and playlist id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != fileName) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * ContextWrapper without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return status == PlaylistManagerStatus.LOADING
				|| status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return status == PlaylistManagerStatus.SAVING
				|| status == PlaylistManagerStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending load is cancelled by setting its state, but not during a save, so a
		// write in progress can finish.
		if (status != PlaylistManagerStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set before any checks, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistManagerStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (null != fileName && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// A CANCEL, a cancelled loader or a cancelled expander all report
					// CANCELLED_LOADING; expander state can be left from an earlier EXPAND.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						// Here status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, and it travels in the NOT_LOADED broadcast rather than
						// the error broadcast.
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before broadcasting, so a receiver calling getCurrentPlaylist
							// gets the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, fileName);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							broadcastManager.sendBroadcast(loadedIntent);
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent
									.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							notLoadedIntent.putExtra(EXTRA_STATUS,
									status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					// A null or empty file name fails at once without touching the loader.
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Without a current playlist there is nothing to expand, so this fails before
				// reading any extras.
				setStatus(PlaylistManagerStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// All four ids are passed to getStringArray later, so each must name a
				// string-array resource.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns saving off; a null name still allows it, and savePlaylist
				// then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// Checks the flag before any resource work, so a cancel that arrived earlier skips
				// the build.
				if (cancelled) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expander copies the folder and the expand, shuffle and repeat
							// modes so the rebuilt playlist keeps them.
							playlistExpander.folder = playlist.folder;
							playlistExpander.expandMode = playlist.expandMode;
							playlistExpander.shuffleMode = playlist.shuffleMode;
							playlistExpander.repeatMode = playlist.repeatMode;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after build, so a cancel during building discards even a completed
				// result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistManagerStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced before the broadcast so receivers read the expanded playlist.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);

						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving runs after the EXPANDED broadcast, so receivers get that first, then
					// SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here even when savePlaylist will reject its arguments; a null
				// currentPlaylist then becomes ERROR_SAVING.
				setStatus(PlaylistManagerStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf asks the system to stop the service, so onDestroy follows with its own
				// cancellation checks.
				stopSelf();
			}
		}
		// super still queues every intent, CANCEL included, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
