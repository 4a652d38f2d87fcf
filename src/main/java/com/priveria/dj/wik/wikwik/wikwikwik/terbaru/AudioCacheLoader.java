/*
 * Loads a cache file on a worker thread and tells local listeners how it went. onHandleIntent
 * reads the map, registers it with AudioCacheService under the same file name, and sends one
 * broadcast whose action gives the outcome. The reply copies every request extra, so a receiver
 * can tell which request it answers.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file, registers its map with AudioCacheService and reports LOADED,
 * FILE_NOT_FOUND or ERROR. The reply echoes the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FILENAME");
		Intent reply = new Intent();
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent.getExtras() != null) reply.putExtras(intent.getExtras());
		try {
			AudioCacheMap map = AudioCacheMap.read(this, filename);
			// registered before the broadcast, because the service looks the map up on LOADED
			AudioCacheService.registerCacheMap(filename, map);
			reply.setAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheLoader.broadcast.LOADED");
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before IOException, its superclass, so a missing
			// file gets its own action instead of ERROR.
			reply.setAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		} catch (IOException e) {
			reply.setAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCacheLoader.broadcast.ERROR");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
