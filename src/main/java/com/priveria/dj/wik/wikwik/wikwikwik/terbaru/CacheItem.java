/*
 * Holds one cache entry as plain public fields, read and written with no checks. empty() gives a
 * new entry: not cached, no file, state NONE and position 0.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

/**
 * One entry of the download cache. The state names travel in broadcasts and in the cache file.
 */
public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/** A downloaded file is recorded. */
	public boolean cached;
	/** Bare file name inside AudioCacheMap.getDirectory(). */
	public String fileName;
	public CacheState state = CacheState.NONE;
	/** Saved playback position in ms; 0 means start over. */
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
