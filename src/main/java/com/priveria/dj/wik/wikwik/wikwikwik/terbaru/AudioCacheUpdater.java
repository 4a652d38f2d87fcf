/*
 * Marks one uri as downloaded in a given cache file and saves that file, in the foreground, on a
 * worker thread. It changes the map AudioCacheService has registered under that name when there is
 * one, so the live map sees the change; otherwise it reads the file, or starts empty when the file
 * is missing. Any read or write failure turns the SAVED reply into ERROR.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file other than the current one, as a
 * foreground service, and reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * Kept apart from AudioCacheSaver's id 1, so each service posts its own notification.
	 */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with any other action are dropped without a reply.
		if (intent == null || !"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String filename = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.KEY");
		String path = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PATH");
		String action = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheUpdater.broadcast.SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					// A missing file is not an error: the entry goes into a new file.
					map = new AudioCacheMap(null);
				}
			}
			// Each setter notifies the map's statusListener, if any, so a registered map reports
			// three changes before the write.
			map.setCached(key, true);
			map.setPath(key, path);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheUpdater.broadcast.ERROR";
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Echoes every request extra, including KEY and PATH, so receivers know which download was
		// recorded.
		reply.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
