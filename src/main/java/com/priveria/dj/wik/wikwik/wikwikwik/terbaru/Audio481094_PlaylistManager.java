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
 * An {@link IntentService} subclass handling playlist loading, expansion and saving requests
 * on a separate handler thread.
 */
public class Audio481094_PlaylistManager extends IntentService {

	/**
	 * Action to load a persisted playlist.
	 */
	private static final String ACTION_LOAD =
			"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.action.LOAD";

	/**
	 * Action to expand a playlist.
	 */
	private static final String ACTION_EXPAND =
			"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.action.EXPAND";

	/**
	 * Action to persist a playlist.
	 */
	private static final String ACTION_SAVE =
			"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.action.SAVE";

	/**
	 * Action to cancel the playlist thread.
	 */
	private static final String ACTION_CANCEL =
			"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast notifying a playlist was loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast notifying a playlist could not be loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast notifying a playlist was saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast notifying a playlist was expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast notifying a playlist loading or expansion/saving error.
	 */
	private static final String BROADCAST_ERROR =
			"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra key for the playlist file name.
	 */
	private static final String EXTRA_FILENAME =
			"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILENAME";

	/**
	 * Extra key for the maximum playlist age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra key for the playlist id.
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra key for the playlist status.
	 */
	private static final String EXTRA_STATUS =
			"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.STATUS";

	/**
	 * Extra key for playlist resource IDs.
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
			"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra key for save-after-expand flag.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default expiry time.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS =
			24 * 60 * 60 * 1000;

	/**
	 * Shared preferences key for the status
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Current playlist manager status.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	/**
	 * Cancellation flag.
	 */
	private volatile boolean cancelled;

	/**
	 * Current playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Loader reference.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Expander reference.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates a load-playlist intent.
	 * @param context app context.
	 * @param filename playlist file name.
	 * @return load playlist intent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio481094_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the expiry check in loadFreshPlaylist, so a load built here
		// never returns STALE; an intent without this extra gets the one-day default instead.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Loads a playlist.
	 * @param filename playlist file.
	 * @param expiration maximum age in milliseconds, no limit if not positive.
	 * @return playlist.
	 */
	private Playlist loadFreshPlaylist(String filename, long expiration) {

		// load playlist
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled from the main
		// thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Reads the clock before loading, so time spent reading the file is not added to
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed load sets ERROR_LOADING. A cancelled one returns null and leaves the
				// status at whatever it was before, LOADING when called from onHandleIntent.
				if (loader.hasFailed()) setStatus(PlaylistManagerStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
				} else {
					long last = loader.timestamp;
					long age = now - last;
					// The age check runs only when expiration is positive, and a negative age
					// (timestamp ahead of now) also counts as stale. Example: expiration
					// 86,400,000 ms and a save 25 h ago gives age 90,000,000, so STALE.
					if (expiration > 0 && (age < 0 || age > expiration)) {
						setStatus(PlaylistManagerStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is not logged; the NOT_FOUND status reaches callers through the
				// status extra of the not-loaded broadcast.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the stored playlist status.
	 * @param context app context.
	 * @return stored status, or UNKNOWN if none.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		// The preference file name must stay equal to the one in setStatus, or this reads a
		// different file.
		SharedPreferences pref = context.getSharedPreferences(
				"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(PREF_STATUS)) {
				String code = pref.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name());
				// valueOf throws for a name that is not an enum constant, so renaming a
				// PlaylistManagerStatus constant breaks reading a status stored under the old name.
				status = PlaylistManagerStatus.valueOf(code);
			}
		}
		return status;
	}

	/**
	 * Gets the common prefix of the action and broadcast names.
	 * @return name prefix.
	 */
	public static String getPrefix() {
		// Must stay equal to the start of every action and broadcast constant above.
		return "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.";
	}

	/**
	 * Sets the current playlist
	 * @param currentPlaylist current playlist.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		// Static, so the value is shared by every instance of the service and by its callers.
		Audio481094_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves a new playlist.
	 * @param playlist playlist.
	 * @param filename playlist file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// sanity checks
		if (playlist == null) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// save playlist
		setStatus(PlaylistManagerStatus.SAVING);
		// Replaces any loader left from an earlier load, so onDestroy and cancel now act on this
		// saving loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistManagerStatus.SAVED);

			// notify playlist was saved
			Intent intent = new Intent();
			intent.setAction(Audio481094_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Audio481094_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			e.printStackTrace();
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the playlist status and saves it to shared preferences.
	 */
	private void setStatus(PlaylistManagerStatus status) {

		// save status
		this.status = status;

		// save status to shared preferences
		SharedPreferences pref = getSharedPreferences(
				"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager",
				Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so getStatus called right after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error with the current status.
	 * @param filename file name.
	 * @param id playlist id.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(Audio481094_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus before broadcastError.
		intent.putExtra(Audio481094_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio481094_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(Audio481094_PlaylistManager .EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist.
	 * @return current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Tells whether a playlist expansion is in progress.
	 * @param context app context.
	 * @return true if expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * Tells whether a playlist is being loaded or expanded.
	 * @param context app context.
	 * @return true if loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * Tells whether a playlist is being saved or expanded.
	 * @param context app context.
	 * @return true if saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * Creates the service.
	 */
	public Audio481094_PlaylistManager() {
		super("Audio481094_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; only loading or
		// saving loaders in other states are cancelled.
		if (status != PlaylistManagerStatus.SAVING) {
			if (loader != null &&
					(loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// handle load request
				setStatus(PlaylistManagerStatus.LOADING);

				// extras
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_MAX_AGE_MILLISECS);

				// load playlist
				if (filename != null && !"".equals(filename)) {

					// load playlist
					Playlist playlist = loadFreshPlaylist(filename, maxAgeMillisecs);

					// cancelled while loading?
					if (cancelled
							|| loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {

						// Cancellation wins even when a playlist was loaded; the loaded playlist
						// is dropped without being made current.
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {
						if (playlist != null) {

							// broadcast playlist was loaded
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Made current before the broadcast, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {

							// broadcast playlist was not loaded
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// handle expand request
				setStatus(PlaylistManagerStatus.EXPANDING);

				// Expansion works on the playlist already loaded; without one the request ends
				// with ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// extras
					Playlist original = playlist;
					String id = playlist.id;
					// All four resource IDs must be sent; a missing extra gives 0, which
					// getStringArray cannot resolve and throws for.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// expand playlist
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null) {
								String [] filesArr = res.getStringArray(filesResId);
								String [] titlesArr = res.getStringArray(titlesResId);
								String [] descriptionsArr = res.getStringArray(descriptionsResId);
								String [] trackTypesArr = res.getStringArray(trackTypesResId);
								// Copies these fields from the loaded playlist so the expanded
								// playlist keeps them.
								expander.folder = playlist.folder;
								expander.expandMode = playlist.expandMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								playlist = expander.addTracks(filesArr,
										titlesArr,
										descriptionsArr,
										trackTypesArr).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// Cancellation of the expander takes priority over a result it may have
					// produced.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {

						// broadcast playlist was expanded
						if (playlist != null) {
							setStatus(PlaylistManagerStatus.EXPANDED);
							// The service is given the playlist as it was before expansion.
							AudioService.onPlaylistExpanded(original);
							if (playlist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Swaps in the expanded playlist before broadcasting, and before
								// any save that follows.
								currentPlaylist = playlist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// handle save request
				setStatus(PlaylistManagerStatus.SAVING);

				// extras
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancel requests are handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because an intent queued for
			// onHandleIntent would wait until the running job ends.
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never reset, so later requests handled by this instance are treated
				// as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service even if intents are still queued; onDestroy then cancels
				// running work.
				stopSelf();
			}
		}
		// The cancel intent still goes to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
