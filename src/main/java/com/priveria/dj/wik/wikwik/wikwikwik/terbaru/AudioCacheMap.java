/*
 * Holds per-uri cache entries (cached flag, file name, state, playback progress) in one HashMap
 * guarded by the object's monitor, and stores them as one JSON object in an app-private file. Each
 * setter creates the entry on first use through obtain, changes it under the lock, then reports
 * the entry's current state to statusListener after the lock is released. read builds a fresh map
 * from a file, write serializes the current one, and mergeFrom copies entries from another map.
 * Paths are rebuilt from a stored file name plus getDirectory, so init must run before getPath,
 * getDirectory or generatePath.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache table of one cache file, keyed by uri. All methods are thread-safe; listeners are
 * called outside the lock.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDelete(String fromUri, String toPath, boolean wasDeleted);
	}

	/**
	 * A shared instance with no delete listener.
	 */
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	private static Context appContext;

	/**
	 * Keeps the application context, which getDirectory needs (AndromoActivity.onCreate calls it).
	 */
	static void init(Context c) {
		appContext = c.getApplicationContext();
	}

	public volatile AudioCacheManager.StatusListener statusListener;
	/** Held for ACS; the map deletes no files itself. */
	public volatile DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener l) {
		deleteListener = l;
	}

	/**
	 * Caller must hold the lock. A new key gets a stored empty item, so any setter on an unknown
	 * uri adds an entry and makes isCached true.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	private void notifyStatus(String key, CacheItem.CacheState state) {
		// The volatile field is read once into a local, so a concurrent change to null cannot fall
		// between the check and the call.
		AudioCacheManager.StatusListener l = statusListener;
		if (l != null) l.onStatusChanged(key, state);
	}

	/** True when the map has an entry for key, whether or not a file is cached. */
	public synchronized boolean isCached(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean hasCachedFile(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached && item.fileName != null && item.fileName.length() > 0;
	}

	/** The live entry, or a new empty item; never null. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// The fallback item is not stored, so changing it has no effect on the map.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public void setState(String key, CacheItem.CacheState s) {
		synchronized (this) {
			obtain(key).state = s;
		}
		// The listener runs after the monitor is released, so it may call back into this map
		// without deadlocking.
		notifyStatus(key, s);
	}

	public void setCached(String key, boolean c) {
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = obtain(key);
			item.cached = c;
			// Reports the entry's state, which this setter leaves unchanged, so listeners refresh
			// on any change to the entry.
			state = item.state;
		}
		notifyStatus(key, state);
	}

	/** Stores only the file name; the directory is always getDirectory(). */
	public void setPath(String key, String path) {
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = obtain(key);
			// Example: "a/b/track.mp3" stores "track.mp3".
			item.fileName = new File(path).getName();
			state = item.state;
		}
		notifyStatus(key, state);
	}

	public void setProgress(String key, int p) {
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = obtain(key);
			item.progress = p;
			state = item.state;
		}
		notifyStatus(key, state);
	}

	/**
	 * key is a uri with an entry, or a bare file name; returns "" when there is no name.
	 */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		String name = item != null ? item.fileName : key;
		if (name == null || name.length() == 0) return "";
		return new File(getDirectory(), new File(name).getName()).getPath();
	}

	public String getDirectory() {
		// appContext is null until init runs, so calling this earlier throws NullPointerException.
		return new File(appContext.getFilesDir(), "audio_cache").getAbsolutePath();
	}

	/** A new path that does not exist yet, keeping the uri's extension. */
	public String generatePath(String key) {
		String ext = MimeTypeMap.getFileExtensionFromUrl(key);
		// The name is the key's hash in hex, an underscore and the current time in ms: a key
		// hashing to 255 at time 1000 with an mp3 url gives "ff_1000.mp3". The timestamp makes
		// repeated calls for one key differ.
		String name = Integer.toHexString(key.hashCode()) + "_" + System.currentTimeMillis();
		if (ext != null && ext.length() > 0) name += "." + ext;
		return new File(getDirectory(), name).getPath();
	}

	/** Copies other's entries into this map; other wins on equal keys. */
	public void mergeFrom(AudioCacheMap other) {
		// Copies are built under other's lock and stored under this lock, never holding both at
		// once, so two maps merging into each other cannot deadlock; later changes to other's
		// items do not show here.
		Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				CacheItem from = entry.getValue();
				CacheItem copy = CacheItem.empty();
				copy.cached = from.cached;
				copy.fileName = from.fileName;
				copy.state = from.state;
				copy.progress = from.progress;
				copies.put(entry.getKey(), copy);
			}
		}
		synchronized (this) {
			items.putAll(copies);
		}
	}

	/**
	 * Reads c's private file filename; throws FileNotFoundException when it does not exist.
	 */
	public static AudioCacheMap read(Context c, String filename) throws IOException {
		// openFileInput throws FileNotFoundException before anything is read, which callers treat
		// as a missing file rather than an error.
		FileInputStream in = c.openFileInput(filename);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
		} finally {
			in.close();
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject o = json.getJSONObject(key);
				CacheItem item = CacheItem.empty();
				item.cached = o.optBoolean("cached", false);
				// An absent fileName stays null; write omits null names, so they round-trip.
				item.fileName = o.has("fileName") ? o.getString("fileName") : null;
				// An unknown state name makes valueOf throw IllegalArgumentException, which is
				// wrapped as IOException below like malformed JSON, so the whole read fails.
				item.state = CacheItem.CacheState.valueOf(o.optString("state", CacheItem.CacheState.NONE.name()));
				item.progress = o.optInt("progress", 0);
				map.items.put(key, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}

	/** Writes the map to c's private file filename. */
	public synchronized void write(Context c, String filename) throws IOException {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				JSONObject o = new JSONObject();
				o.put("cached", item.cached);
				if (item.fileName != null) o.put("fileName", item.fileName);
				o.put("state", item.state.name());
				o.put("progress", item.progress);
				json.put(entry.getKey(), o);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// The file is opened only after the whole JSON is built, so a serialization failure leaves
		// the old file untouched; MODE_PRIVATE replaces its content.
		FileOutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
