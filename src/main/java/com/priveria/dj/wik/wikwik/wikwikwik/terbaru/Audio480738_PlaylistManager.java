/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * queued intent at a time, and reports each outcome through local broadcasts. Every status change
 * goes through setStatus, which also writes the status name to private shared preferences, so the
 * static getStatus and isXxx helpers can read it from any context without a service instance. The
 * loaded or expanded playlist is held in the static currentPlaylist, which expand and save then
 * read, so a load or setCurrentPlaylist must come first. A cancel intent is acted on in
 * onStartCommand on the main thread, where it flags the loader and expander that are already in
 * use instead of waiting in the queue.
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

public class Audio480738_PlaylistManager extends IntentService {
	/**
	 * Prefixes the action and broadcast names, and also names the shared-preferences file that
	 * holds the persisted status; getActionPrefix returns it with a trailing dot.
	 */
	protected static final String NAMESPACE = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480738.PlaylistManager";

	protected static final String ACTION_LOAD = Audio480738_PlaylistManager.NAMESPACE + ".action.LOAD";
	protected static final String ACTION_EXPAND = Audio480738_PlaylistManager.NAMESPACE + ".action.EXPAND";
	protected static final String ACTION_SAVE = Audio480738_PlaylistManager.NAMESPACE + ".action.SAVE";
	protected static final String ACTION_CANCEL = Audio480738_PlaylistManager.NAMESPACE + ".action.CANCEL";

	/**
	 * Extra keys use their own prefix, not NAMESPACE, so senders must use these constants rather
	 * than building keys from getActionPrefix.
	 */
	protected static final String EXTRA_FILENAME = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILES_RES_ID = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_STATUS = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.PLAYLIST_ID";

	protected static final String BROADCAST_PLAYLIST_LOADED = Audio480738_PlaylistManager.NAMESPACE + ".broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio480738_PlaylistManager.NAMESPACE + ".broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = Audio480738_PlaylistManager.NAMESPACE + ".broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = Audio480738_PlaylistManager.NAMESPACE + ".broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = Audio480738_PlaylistManager.NAMESPACE + ".broadcast.ERROR";

	/**
	 * Static, so it is shared by every instance and by static callers; it is set by a successful
	 * load or expand and by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it,
	 * while other components read the persisted copy through getStatus.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	private LocalBroadcastManager localBroadcastManager = null;

	/**
	 * Written on the worker thread but cancelled from onStartCommand and onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader loader = null;

	/**
	 * Set by a cancel intent and never reset in this class, so every later load or expand handled
	 * by the same instance reports a cancellation.
	 */
	private volatile boolean cancelled = false;

	public Audio480738_PlaylistManager() {
		super("Audio480738_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to load the playlist stored
	 * in the given file, with no limit on its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Audio480738_PlaylistManager.ACTION_LOAD, null, context, Audio480738_PlaylistManager.class);
		intent.putExtra(Audio480738_PlaylistManager.EXTRA_FILENAME, fileName);
		// Zero disables the age check in loadPlaylist; without this extra, onHandleIntent would
		// default to 24 hours.
		intent.putExtra(Audio480738_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the Playlist stored in the given file.
	 * Returns null if the loading was unsuccessful.
	 *
	 * @param fileName
	 *            The name of the file in which the Playlist is stored.
	 * @param maxAgeMillisecs
	 *            The maximum age of the Playlist, in milliseconds. If the age
	 *            of the Playlist is greater than the specified value, it will
	 *            not be loaded and a status of STALE will be set. To disable
	 *            checking that a loaded Playlist is within the specified age,
	 *            set this to 0.
	 * @return the loaded Playlist, null if the loading was not successful
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Stored in the field before the read starts so that a cancel arriving during load can
		// flag this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read so the age is measured from the start of the request.
				long currTimeMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				// A failed read reports ERROR_LOADING. A cancelled one returns null without
				// setting a status, so the caller's LOADING stays in place.
				if (loader.hasFailed()) setStatus(PlaylistManagerStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with maxAgeMillisecs 86,400,000, a playlist saved 25 hours ago
					// gives an age of 90,000,000 and is STALE; a timestamp in the future gives a
					// negative age and is also STALE.
					long ageMillisecs = currTimeMillis - loader.timestamp;
					if (maxAgeMillisecs > 0) {
						if ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)) {
							setStatus(PlaylistManagerStatus.STALE);
							return null;
						}
					}

					playlist = loader.createPlaylist(this);
					setStatus(PlaylistManagerStatus.FRESH);
					// AudioService is told before onHandleIntent stores currentPlaylist and sends
					// the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}

		}
		return playlist;
	}

	/**
	 * Reads the persisted value, so it reflects the latest setStatus from any instance; it returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
				Audio480738_PlaylistManager.NAMESPACE,
				MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistManagerStatus.valueOf(preferences.getString(
						"STATUS",
						PlaylistManagerStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return Audio480738_PlaylistManager.NAMESPACE + ".";
	}

	static void setCurrentPlaylist(Playlist newList) {
		Audio480738_PlaylistManager.currentPlaylist = newList;
	}

	/**
	 * A null list or a null or empty name gives ERROR_SAVING and an error broadcast with no write;
	 * otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast carrying the
	 * file name, or ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist list, String fileName) {
		if ((list == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistManagerStatus.SAVING);

			// Replaces the loader field, so onDestroy and onStartCommand now see the saving
			// loader.
			loader = new Playlist.PlaylistLoader(list);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistManagerStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio480738_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio480738_PlaylistManager.EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistManagerStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Persists with commit, which writes synchronously, so a getStatus call right after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistManagerStatus newStatus) {
		status = newStatus;

		SharedPreferences preferences = getSharedPreferences(
				Audio480738_PlaylistManager.NAMESPACE,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return Audio480738_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (Audio480738_PlaylistManager.getStatus(context) == PlaylistManagerStatus.EXPANDING);
	}

	/**
	 * Both helpers read the persisted status, so they are true only while the last stored value is
	 * one of the named states.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = Audio480738_PlaylistManager.getStatus(context);
		return (status == PlaylistManagerStatus.LOADING)
		       || (status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = Audio480738_PlaylistManager.getStatus(context);
		return (status == PlaylistManagerStatus.SAVING)
		       || (status == PlaylistManagerStatus.EXPANDING);
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancellation
	 * happened; callers set the status first. The file name and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio480738_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio480738_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(Audio480738_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio480738_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @see IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any onHandleIntent call, so the broadcast manager is ready for
		// every request.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While SAVING the loader is left alone so the write can finish; otherwise a pending or
		// running loader is cancelled by setting its state directly.
		if ((status != PlaylistManagerStatus.SAVING) && (loader != null)
		    && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (Audio480738_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Persisted first so isLoadingOrExpanding is true for the whole read.
				setStatus(PlaylistManagerStatus.LOADING);

				String fileName = intent.getStringExtra(Audio480738_PlaylistManager.EXTRA_FILENAME);
				// Without the extra the limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
				long maxAgeMillisecs = intent.getLongExtra(
						Audio480738_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						(1000L * 60L * 60L * 24L));

				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist list = loadPlaylist(fileName, maxAgeMillisecs);
					// Three cancellation sources are checked: the service flag, this load's loader
					// state, and an expander left over from an earlier expand request in the same
					// instance.
					if (!cancelled && ((loader == null) || !loader.isCancelled())
					    && ((expander == null) || !expander.isCancelled())) {
						if (list != null) {
							if (list != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio480738_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a successful, uncancelled load.
								currentPlaylist = list;
								broadcastIntent.putExtra(Audio480738_PlaylistManager.EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(Audio480738_PlaylistManager.EXTRA_PLAYLIST_ID, list.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio480738_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(Audio480738_PlaylistManager.EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(Audio480738_PlaylistManager.EXTRA_FILENAME, fileName);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// A cancellation overrides whatever loadPlaylist reported, even a
						// successful load, and currentPlaylist is left unchanged.
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if (Audio480738_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				Playlist list = Audio480738_PlaylistManager.currentPlaylist;
				if (list == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String listId = list.id;

					// Each of the four array ids must be supplied by the sender; a missing one
					// reads as 0.
					int filesResId = intent.getIntExtra(Audio480738_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio480738_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							Audio480738_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypesResId = intent.getIntExtra(
							Audio480738_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
							0);
					String fileName = intent.getStringExtra(Audio480738_PlaylistManager.EXTRA_FILENAME);
					// Saving is requested only when the extra is true and the name is not empty; a
					// null name passes this test and is rejected later by savePlaylist with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName)) &&
					                             intent.getBooleanExtra(
							                             Audio480738_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
							                             false);

					// A cancel received before this request started stops it here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, list.id);
						return;
					} else if (list != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									list.id,
									list.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.folder = list.folder;
								expander.expandMode = list.expandMode;
								expander.shuffleMode = list.shuffleMode;
								expander.repeatMode = list.repeatMode;
								// The four arrays are passed in the order files, titles,
								// descriptions, track types.
								expandedPlaylist = expander.addTracks(
												files,
												titles,
												descriptions,
												trackTypes
										)
										.build();
							}
						}
					}

					// A cancel arriving during addTracks or build is caught here, and the expanded
					// playlist is dropped.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, listId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistManagerStatus.EXPANDED);
							// AudioService receives list, the playlist as it was before expansion.
							AudioService.onPlaylistExpanded(list);

							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio480738_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces currentPlaylist, so later expand
								// or save requests work on it.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(
										Audio480738_PlaylistManager.EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}

							if (saveAfterExpanding) {
								// savePlaylist sets its own statuses, so after an expand with save
								// the stored status ends as SAVED or ERROR_SAVING, not EXPANDED.
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
							broadcastError(null, listId);
						}
					}
				}
			} else if (Audio480738_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);

				String fileName = intent.getStringExtra(
						Audio480738_PlaylistManager.EXTRA_FILENAME);

				// Saves whatever the static playlist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio480738_PlaylistManager.currentPlaylist, fileName);
			} else if (Audio480738_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * @see IntentService#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (Audio480738_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Runs on the main thread, so it reaches work already running on the worker
				// instead of waiting behind it.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which also cancels any pending or
				// running loader and expander.
				stopSelf();
			}
		}

		// Cancel intents are still passed to super, so they are queued and reach onHandleIntent,
		// which does nothing with them.
		int superReturn = super.onStartCommand(intent, flags, startId);
		return superReturn;
	}
}
