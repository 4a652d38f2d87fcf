/*
 * Keeps an in-memory map of cached audio items for one named cache file at a time and coordinates
 * separate services that download audio, load and save that map, and update other cache files.
 * Requests arrive as start-command actions or as direct calls through the binder, and each piece
 * of work is handed to another service by intent. Results come back as local broadcasts to four
 * inner receivers, which update the map and re-broadcast under AudioCache action names. Maps
 * travel between services through a static registry keyed by cache filename. The service stays in
 * the foreground while downloads are counted as active, and saves the map once that count returns
 * to zero.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
	/**
	 * Registry shared by every instance of the class, keyed by cache filename. It is created
	 * lazily on the first registration, and a ConcurrentHashMap lets it be read and written from
	 * more than one thread.
	 */
	private static Map<String, AudioCacheMap> sCacheMaps;
	/**
	 * A null map removes the entry for that name, and a null or empty name is ignored. For
	 * example, registerCacheMap("a", null) drops whatever was stored under "a".
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (sCacheMaps == null)	sCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (sCacheMaps != null)	{
				if (cacheMap != null) sCacheMaps.put(filename, cacheMap);
				else sCacheMaps.remove(filename);
			}
		}
	}
	/**
	 * Returns null for an empty name, before anything has been registered, or when nothing is
	 * stored under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && sCacheMaps != null) return sCacheMaps.get(filename);
		return null;
	}

	/**
	 * Name of the cache file whose loader has been started and has not yet reported back; an empty
	 * string means no load is running.
	 */
	private String loadingFilename;
	/**
	 * Name of the cache file whose saver is running; an empty string means none. The saver
	 * receiver only reacts to broadcasts carrying this name.
	 */
	private String savingFilename;
	/**
	 * Cache file the current cacheMap belongs to. It is empty until a load switches the map, and
	 * it is sent along with each download so that results can be matched back to this map.
	 */
	private String currentFilename = "";
	/**
	 * Cache file queued to be loaded once the running save reports back; the saver receiver starts
	 * it and then clears it.
	 */
	private String pendingFilename = "";
	/**
	 * Count of downloads started through startDownload that have not yet finished, been cancelled
	 * or failed. Every decrement clamps it at zero, and reaching zero triggers a save and ends the
	 * foreground state.
	 */
	private int activeDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Wall-clock millis. lastChangeTime moves on every status change and after each load, and
	 * lastSaveTime moves when the saver confirms a save. With a change at 1000 and a save at 900,
	 * the map counts as unsaved.
	 */
	private long lastSaveTime, lastChangeTime;

	/**
	 * URIs queued or downloading through this service. The set is created lazily and set back to
	 * null once it is empty, so a null set means there are no pending downloads.
	 */
	private Set<String> pendingDownloads;

	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}
	/**
	 * Always writes the current map under currentFilename, and only when a change is newer than
	 * the last confirmed save.
	 */
	private void saveCacheIfChanged() {
		if (hasUnsavedChanges()) saveCache(currentFilename);
	}
	/**
	 * Stores a flag in the private "AudioCacheService" preferences so that mergeAndDelete skips
	 * this file later. For a file named "old.cache" the key is "notfound_old.cache".
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Saves whichever map is current under the given name, whatever file that map was loaded from.
	 */
	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}
	/**
	 * When no map is registered under the new name, an empty map is created, registered and wired
	 * to the listeners, and the loader is asked to read the file. Otherwise the registered map is
	 * adopted and rewired, and it takes in the current entries when transferCache is set. In both
	 * cases currentFilename is updated last.
	 */
	private void switchCache(String newFilename, boolean transferCache) {
		AudioCacheMap newCacheMap = getCacheMap(newFilename);
		if (newCacheMap == null) {
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusCallback;
			registerCacheMap(newFilename, cacheMap);
			startLoader(newFilename);
		} else {
			newCacheMap.deleteListener = deleteListener;
			newCacheMap.statusListener = statusCallback;
			if (transferCache && cacheMap != null && newCacheMap != cacheMap) {
				newCacheMap.mergeFrom(cacheMap);
			}
			cacheMap = newCacheMap;
		}
		currentFilename = newFilename;
	}
	/**
	 * Built once and reused. The "audio_cache" channel it names is created in onCreate on Android
	 * O and later, and the ongoing, alert-once settings keep repeated progress updates quiet.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
			notificationBuilder.setContentTitle(getString(R.string.status_downloading));
			notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
			notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
			notificationBuilder.setTicker("");
			notificationBuilder.setOnlyAlertOnce(true);
			notificationBuilder.setOngoing(true);
			notificationBuilder.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * URIs are added here both when this service queues a download and when the downloader reports
	 * that one has started.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(fromUri);
	}
	final boolean isPending(String fromUri) {
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

	/**
	 * Each of these broadcasts goes through LocalBroadcastManager, so only receivers in this
	 * process see it. They fail if they are sent before onCreate has set localBroadcastManager.
	 */
	final void sendDownloadedBroadcast(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", fromUri);
		intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void sendDeletedBroadcast(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", fromUri);
		intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void sendLoadedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void sendCancelledBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * This variant carries an empty FILE extra and no message. It is used when a save or load
	 * fails, or when a download error arrives without text.
	 */
	final void sendErrorBroadcast() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	final void sendErrorBroadcast(String fromUri, String errorMessage) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Skips empty names and a name that is already being loaded, so repeated requests do not start
	 * a second loader for the same file.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			// Clears the queued file when it is the one just started, so the saver receiver does
			// not start it a second time.
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}
	/**
	 * Skips a save that is already running for the same name. The map is registered under the name
	 * first because only the filename is put in the intent.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(filename, cacheMap);
			intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILENAME", filename);
			savingFilename = filename;
			// Started as a foreground service, so on Android O and later the saver is expected to
			// call startForeground soon after it starts.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Optional extra observer. When it is set, it receives each status change after the broadcast
	 * has gone out.
	 */
	private AudioCacheManager.StatusListener statusListener;
	/**
	 * Attached to every map this service adopts. Each item state change marks the map as unsaved
	 * and broadcasts STATUS_CHANGE, with the state as its enum name and the URI as FILE.
	 */
	private AudioCacheManager.StatusListener statusCallback = new StatusListener() {
		@Override
		public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.STATUS", status.name());
			intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILE", fromUri);
			localBroadcastManager.sendBroadcast(intent);
			if (statusListener != null) statusListener.onStatusChanged(fromUri, status);
		}
	};
	/**
	 * Receives deletions started by the map itself and turns each result into a DELETED or an
	 * ERROR broadcast.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String fromUri, String toPath, boolean wasDeleted) {
			if (wasDeleted) {
				sendDeletedBroadcast(fromUri, toPath);
			} else {
				sendErrorBroadcast(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * Field initializers run in declaration order, so deleteListener is already set when this
	 * first map is built.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	@Override
	public final void setProgress(String fromUri, int progress) {
		if (cacheMap != null) cacheMap.setProgress(fromUri, progress);
	}

	@Override
	public final void setStatus(String fromUri, CacheItem.CacheState status) {
		if (cacheMap != null) cacheMap.setState(fromUri, status);
	}

	/**
	 * Only QUEUED or DOWNLOADING items can be cancelled. The state change itself arrives later,
	 * through the CANCELLED broadcast from the downloader.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState state = cacheMap.getState(fromUri);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", fromUri);
				intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is returned for each bind, and it holds a reference to this service.
		return new ServiceBinder<AudioCacheService>(this);
	}
	LocalBroadcastManager localBroadcastManager;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before any receiver is registered or any broadcast is sent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only on Android O and later. Low importance with lights,
		// vibration and badge off keeps the download notice unobtrusive, and it is hidden on the
		// lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel("audio_cache", channelName, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}
		// A null map or the shared EMPTY_MAP is replaced by a fresh map, so the status listener is
		// never attached to the shared empty instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusListener = statusCallback;

		// Each receiver is registered at most once per instance; onDestroy unregisters it and sets
		// it back to null.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// No save can be in progress when the receiver is first registered, so the guard
				// name starts out empty.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	/**
	 * Unregisters the receivers first, so no broadcast can change the map while it is being torn
	 * down. The pending save runs before cacheMap is cleared, because saveCache reads that field.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCacheIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action string. Actions that are not listed fall through and do
		// nothing.
		String action = intent.getAction();
		if (action.equals("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.START")) {
			// nothing to do, the service only needs to be running
		} else if (action.equals("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILENAME");
			// An empty or missing FILENAME extra falls back to the current cache file.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when there
			// are unsaved changes.
			if (!intent.getBooleanExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			startLoader(filename);
		} else if (action.equals("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if (action.equals("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI");
			delete(fromUri);
		}
		// START_NOT_STICKY: the system does not recreate the service after killing it unless a new
		// start intent arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Returns true when the URI is already pending, when its cached file still exists on disk, or
	 * when a download was started. It returns false when there is no map, the URI is empty, or the
	 * device is offline.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromUri)) return true;

		CharSequence contentText = "";
		// The notification is built before any checks, but it is only shown when a download
		// actually starts.
		Notification notification = getNotificationBuilder().setContentText(contentText).build();

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// An item marked as cached whose file has since disappeared falls through to a fresh
			// download, even when overwrite is false.
			if (!overwrite && cacheMap.hasCachedFile(fromUri)) {
				String destPath = cacheMap.getPath(fromUri);
				if (new File(destPath).exists()) {
					// The cached file is reused: the item is marked READY, ALREADY_IN_CACHE is
					// broadcast, and autoplay fires immediately. A cancelled PendingIntent is
					// ignored.
					cacheMap.setState(fromUri, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", fromUri);
					intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TO_PATH", destPath);
					localBroadcastManager.sendBroadcast(intent);
					if (autoplay && autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException ignored) {
						}
					}
					return true;
				}
			}
			if (NetworkUtils.isOnline()) {
				// Each started download calls startForeground with the same notification id, so
				// one notice covers all active downloads.
				activeDownloads ++;
				startForeground(R.id.audio_download_notification, notification);
				cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
				File file = new File(cacheMap.getDirectory());
				// Creates the cache directory if it is missing. The destination path is generated
				// and stored in the map before the downloader receives it.
				file.mkdirs();
				String destPath = cacheMap.generatePath(fromUri);
				cacheMap.setPath(fromUri, destPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", fromUri);
				intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TO_PATH", cacheMap.getPath(fromUri));
				intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
				// OVERWRITE is always false towards the downloader, and text/html responses are
				// refused, so an HTML error page is not saved as audio.
				intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(intent);
				// The URI is marked pending after the downloader is started. isPending then
				// short-circuits repeated requests, and receivers use it to decide whether to
				// decrement activeDownloads.
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean download(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Asks the loader to read another cache file with MERGE_AND_DELETE set; the loader receiver
	 * then merges it into the current map. Files flagged as not found, and the current file
	 * itself, are skipped.
	 */
	public final void mergeAndDelete(String key) {
		if (key.length() > 0) {
			boolean notFound = false;
			if (key.length() > 0) {
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (preferences != null) notFound = preferences.getBoolean("notfound_" + key, false);
			}
			if (!notFound && !key.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILENAME", key);
				intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
	/**
	 * Returns true whenever the item has a cached file, even though the file deletion finishes
	 * later on another thread. It returns false when there is no map, the URI is empty, the device
	 * is offline, or nothing is cached.
	 */
	public final boolean delete(String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (NetworkUtils.isOnline()) {
				if (cacheMap.hasCachedFile(fromUri)) {
					String path = cacheMap.getPath(fromUri);
					if (path != null && path.length() > 0) {
						if (new File(path).exists()) {
							// On success the item becomes uncached and READY and DELETED is
							// broadcast; on failure only an error is broadcast.
							new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {
								@Override
								public void onResult(boolean result) {
									if (result) {
										setCached(fromUri, false);
										setStatus(fromUri, CacheItem.CacheState.READY);
										sendDeletedBroadcast(fromUri, path);
									} else {
										sendErrorBroadcast(fromUri, getString(R.string.unable_to_delete_file, path));
									}
								}

							}).execute(path);
						} else {
							// The file is already gone, so only the map entry is reset and no
							// broadcast is sent.
							cacheMap.setCached(fromUri, false);
							cacheMap.setState(fromUri, CacheItem.CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	@Override
	public final CacheItem getItem(String fromUri) {
		// These accessors fall back to empty values once onDestroy has cleared the map.
		return (cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty());
	}
	@Override
	public final boolean isCached(String fromUri) {
		return (cacheMap != null) && cacheMap.isCached(fromUri);
	}
	@Override
	public final boolean hasCachedFile(String fromUri) {
		return (cacheMap != null) && cacheMap.hasCachedFile(fromUri);
	}
	@Override
	public final String getCachePath(String fromUri) {
		return (cacheMap != null) ? cacheMap.getPath(fromUri) : "";
	}

	/**
	 * Switching to the same file does nothing. When no file is current yet, the switch merges
	 * entries collected so far into the loaded map. Otherwise the current map is first saved under
	 * its own name, then replaced without merging.
	 */
	public final void loadCache(String newFilename) {
		if (newFilename.length() > 0) {
			if (cacheMap != null) {
				if (!newFilename.equals(currentFilename)) {
					if (currentFilename == null || currentFilename.length() <= 0) {
						switchCache(newFilename, true);
					} else {
						// Registered under its own name so it can still be found after cacheMap
						// points at the new file's map.
						registerCacheMap(currentFilename, cacheMap);
						saveCache(currentFilename);
						switchCache(newFilename, false);
					}
				}
			} else {
				switchCache(newFilename, false);
			}
		}
	}

	public final void setCached(String fromUri, boolean isCached) {
		if (cacheMap != null) cacheMap.setCached(fromUri, isCached);
	}

	/**
	 * Handles saver results only for the name in savingFilename, so broadcasts from an earlier or
	 * a different save are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Records the confirmed save time, which hasUnsavedChanges compares against
					// lastChangeTime.
					lastSaveTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					savingFilename = "";
					// Every outcome ends the save, so a load that was queued behind it can now
					// start.
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					sendCancelledBroadcast(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					sendErrorBroadcast();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. A normal load finishes a switch to the current file; a merge load
	 * folds another file's entries into the current map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean ok = false;
						// A merge needs a different file whose loaded map is registered under its
						// name. The current map's entries go into that map, which then replaces
						// cacheMap under the current filename.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap newCacheMap = getCacheMap(filename);
							if (newCacheMap != null) {
								if (newCacheMap != null) {
									newCacheMap.deleteListener = deleteListener;
									newCacheMap.statusListener = statusCallback;
									if (newCacheMap != cacheMap && cacheMap != null) {
										newCacheMap.mergeFrom(cacheMap);
									}
									cacheMap = newCacheMap;
									registerCacheMap(currentFilename, cacheMap);
								}
								// the merged cache file is no longer needed
								File file = getFileStreamPath(filename);
								// The merged file is deleted from the app's private files
								// directory, flagged as not found, and dropped from the registry,
								// so it is not merged again.
								String path = file.getAbsolutePath();
								if (file.exists()) {
									new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {
										@Override public void onResult(boolean result) {
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0) {
									if (sCacheMaps != null) {
										sCacheMaps.remove(filename);
									}
								}
								ok = true;
							}
						}
						if (ok) {
							// Merging counts as a change, so the next save-if-changed writes the
							// combined map.
							lastChangeTime = System.currentTimeMillis();
							sendLoadedBroadcast(filename);
						}
					} else if (filename.equals(currentFilename)) {
						switchCache(filename, true);
						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						sendLoadedBroadcast(filename);
						loadingFilename = "";
					}
				}
			} else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					sendCancelledBroadcast(filename);
					loadingFilename = "";
				}
			} else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.MERGE_AND_DELETE", false);
				// A missing merge source is flagged so mergeAndDelete does not ask for it again. A
				// missing normal file reports an error only for the load still in progress.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					sendErrorBroadcast();
					loadingFilename = "";
				}
			} else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// errors while merging are ignored
				} else if (filename != null && filename.equals(loadingFilename)) {
					sendErrorBroadcast();
					loadingFilename = "";
				}
			}
		}
	}
	/**
	 * Handles downloader results. Each broadcast applies to this map when it names the current
	 * cache file, or when its URI is already cached in this map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFilename = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

			if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					(isCurrentFilename || cacheMap.isCached(fromUri))) {
					String destPath = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TO_PATH");
					cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					// Downloads started by other callers are tracked as pending too, so a later
					// result can be matched to them.
					addPendingDownload(fromUri);
					Intent newIntent = new Intent();
					newIntent.setAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.broadcast.DOWNLOADING");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", fromUri);
					newIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TO_PATH", destPath);
					localBroadcastManager.sendBroadcast(newIntent);
				}
			}
			// Download results for other cache files skip the state updates below and are only
			// forwarded to the updater.
			if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					boolean manageForeground = false;
					if (isCurrentFilename || cacheMap.isCached(fromUri)) {
						String toPath = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TO_PATH");
						// Marks the item as cached and DOWNLOADED, then fires autoplay when the
						// downloader sent it back.
						cacheMap.setCached(fromUri, true);
						cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// Must be computed before the URI is removed from pendingDownloads,
						// because isPending reads that set.
						manageForeground = isCurrentFilename || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						sendDownloadedBroadcast(fromUri, toPath);
						if (manageForeground) {
							activeDownloads--;
							// The last active download is done: the map is saved if it changed,
							// and the foreground notification is removed.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
					// downloads for another cache file are written to that file by AudioCacheUpdater
					if (!isCurrentFilename) {
						String toPath = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TO_PATH");
						if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
								fromUri != null && fromUri.length() > 0 &&
								toPath != null && toPath.length() > 0) {
							Intent updaterIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// All extras are copied so that autoplay and the other fields reach
							// the updater. KEY, PATH and the cache filename are then set
							// explicitly.
							if (intent != null) updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							updaterIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.KEY", fromUri);
							updaterIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					(isCurrentFilename || cacheMap.isCached(fromUri))) {
					long progress = intent.getLongExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TO_PATH");
					CharSequence contentText = "";
					if (toPath != null) {
						// Shows only the last path segment, accepting either slash. For example,
						// "/files/audio/song.mp3" becomes "song.mp3", and a path with no separator
						// is shown whole.
						int lastIndex = toPath.lastIndexOf('/');
						if (lastIndex < 0) lastIndex = toPath.lastIndexOf('\\');
						if (lastIndex >= 0) contentText = toPath.substring(lastIndex + 1);
						else contentText = toPath;
					}
					// Progress values are cast to int because setProgress takes ints. The last
					// argument false draws a determinate bar.
					Notification notification = getNotificationBuilder().setContentText(contentText).setProgress((int) total, (int) progress, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					(isCurrentFilename || cacheMap.isCached(fromUri))) {
					// Cancelled downloads release their share of the foreground count the same way
					// completed ones do.
					cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

					boolean manageForeground = isCurrentFilename || isPending(fromUri);

					if (manageForeground) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					(isCurrentFilename || cacheMap.isCached(fromUri))) {
					cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.ERROR_MESSAGE");
					// A supplied message is forwarded with the URI; otherwise the generic error
					// broadcast is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.ERROR_MESSAGE", errorMessage);
						broadcastIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILE", fromUri);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						sendErrorBroadcast();
					}
					boolean manageForeground = isCurrentFilename || isPending(fromUri);

					if (manageForeground) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results of updating another cache file after a download for it finished. Only
	 * pending URIs affect the foreground count, and DOWNLOADED is broadcast whether or not the URI
	 * was pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PATH");
					// Autoplay for a download into another cache file fires here, after the
					// updater has recorded the file.
					if (intent.getBooleanExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					boolean manageForeground = isPending(fromUri);
					if (manageForeground) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						sendDownloadedBroadcast(fromUri, toPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					} else {
						sendDownloadedBroadcast(fromUri, toPath);
					}
				}
			} else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					// A cancelled update still ends the download, so its share of the active count
					// is released.
					boolean manageForeground = isPending(fromUri);

					if (manageForeground) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					// A failed update releases the download's share of the active count, but no
					// error broadcast is sent from here.
					boolean manageForeground = isPending(fromUri);

					if (manageForeground) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
