/*
 * Saves a registered cache map to its file on a worker thread, running in the foreground
 * meanwhile. onStartCommand promotes the service before the base class queues the intent;
 * onHandleIntent later looks the map up by file name, writes it and broadcasts the outcome
 * together with that file name. A name with no registered map, or a failed write, yields ERROR.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME, as a foreground service, and
 * reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	/** Differs from R.id.audio_download_notification, so stopping cannot remove that one. */
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the saver and the updater; its channel is created by AudioCacheService.
	 */
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start request, ahead of super, which queues the intent
		// for onHandleIntent.
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILENAME");
		// Starts as ERROR and switches to SAVED only after write returns.
		String action = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheSaver.broadcast.ERROR";
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (map != null) {
			try {
				map.write(this, filename);
				action = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Only FILENAME is echoed, whereas the loader and the updater copy every extra.
		reply.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
