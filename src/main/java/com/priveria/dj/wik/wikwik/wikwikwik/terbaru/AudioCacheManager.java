/*
 * Declares the cache operations the screens use, each keyed by a track's uri, plus a callback that
 * reports one uri's new state; implementing classes supply the bodies.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

/**
 * The download cache as the screens see it; keys are the tracks' uris.
 */
public interface AudioCacheManager {
	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.CacheState status);
	}

	/**
	 * progress is the saved playback position in ms; 0 starts the track over.
	 */
	void setProgress(String fromUri, int progress);
	void setStatus(String fromUri, CacheItem.CacheState status);
	boolean download(String fromUri);
	CacheItem getItem(String fromUri);
	boolean isCached(String fromUri);
	boolean hasCachedFile(String fromUri);
	String getCachePath(String fromUri);
}
