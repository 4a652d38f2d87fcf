/*
 * Keeps a screen's tracks, a play-order array and the current index, and moves through them by the
 * shuffle and repeat modes. PlaylistBuilder makes the list on the main thread from resource
 * arrays. PlaylistExpander makes it on a worker thread, replacing each feed entry with the tracks
 * from that RSS feed. PlaylistLoader writes the list to JSON and reads it back. The expander and
 * loader expose volatile states so another thread can poll or cancel them.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its play order, current index and modes. The screens build it
 * with PlaylistBuilder; the PlaylistManagers expand it with PlaylistExpander and keep it in a file
 * with PlaylistLoader.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL }

	/**
	 * The owning activity's class name.
	 */
	public String id;
	public String name;
	/**
	 * Asset folder; asset items open as folder + "/" + item.url.
	 */
	public String folder;
	public ExpandMode expandMode;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Held as passed. Both builders pass a fresh copy, so their later calls don't change a built
	 * list.
	 */
	final List<AudioItem> items;
	/**
	 * The play order when shuffleMode is SHUFFLE.
	 */
	int[] order;
	/**
	 * -1 means no current track; getCurrentItem() then returns null.
	 */
	int currentIndex = -1;
	/**
	 * When the list was built or expanded; saving keeps it.
	 */
	final long timestamp;

	Playlist(String id, String name, String folder, ExpandMode expandMode, ShuffleMode shuffleMode,
			RepeatMode repeatMode, List<AudioItem> items, long timestamp) {
		this.id = id;
		this.name = name;
		this.folder = folder;
		this.expandMode = expandMode;
		this.shuffleMode = shuffleMode;
		this.repeatMode = repeatMode;
		this.items = items;
		this.timestamp = timestamp;
		// The order starts as the identity 0..n-1 and is shuffled only when the list is built in
		// SHUFFLE mode.
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) order[i] = i;
		if (shuffleMode == ShuffleMode.SHUFFLE) shuffle();
	}

	public int size() {
		return items.size();
	}

	/**
	 * Returns null when i is not a valid index.
	 */
	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Not checked; any int is stored, and an out-of-range value makes getCurrentItem() null.
	 */
	public void setCurrentIndex(int i) {
		currentIndex = i;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int i) {
		return isValidIndex(i) && i == currentIndex;
	}

	/**
	 * The item's url, which is also its cache key, or null.
	 */
	public String getItemUrl(int i) {
		AudioItem item = getItem(i);
		return item != null ? item.url : null;
	}

	public int indexOf(AudioItem a) {
		for (int i = 0; i < items.size(); i++) {
			// Compares by identity, so an equal but distinct AudioItem is not found.
			if (items.get(i) == a) return i;
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			// A null url never matches. With duplicate urls the first index wins.
			if (url != null && url.equals(items.get(i).url)) return i;
		}
		return -1;
	}

	public void previous() {
		step(-1);
	}

	public void next(AdvanceReason reason) {
		step(1);
	}

	/**
	 * Moves one step in play order. Wraps only with ALL_TRACKS; without a current index it starts
	 * at the first position.
	 */
	private void step(int delta) {
		// Example, SEQUENTIAL, 5 tracks, currentIndex 4, next: position 4 becomes 5. With
		// ALL_TRACKS it wraps to (5+5)%5 = 0; otherwise the method returns and the index stays 4.
		int count = size();
		if (count == 0) return;
		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
		int position = -1;
		// Maps the current item index to its play position. When shuffled with order [2,0,4,1,3]
		// and currentIndex 4, the position is 2, so next gives order[3] = 1.
		for (int p = 0; p < count; p++) {
			if ((shuffled ? order[p] : p) == currentIndex) position = p;
		}
		// Also covers previous(): with no current track, both directions start at position 0.
		if (position == -1) {
			position = 0;
		} else {
			position += delta;
			if (position < 0 || position >= count) {
				if (repeatMode != RepeatMode.ALL_TRACKS) return;
				position = (position + count) % count;
			}
		}
		currentIndex = shuffled ? order[position] : position;
	}

	/**
	 * Makes a new random play order.
	 */
	public void shuffle() {
		// This is a Fisher–Yates shuffle: each slot from the end swaps with a random slot at or
		// before it. currentIndex is not changed, so the current track keeps playing at a new
		// position.
		Random random = new Random();
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
	}

	public boolean hasSameOrder(Playlist o) {
		// Arrays.equals also compares lengths. Two unshuffled lists of the same size are therefore
		// equal.
		return o != null && Arrays.equals(order, o.order);
	}

	/**
	 * True when o is the same screen's list.
	 */
	public boolean isSameAs(Playlist o) {
		// A list with a null id never matches, not even itself.
		return o != null && id != null && id.equals(o.id);
	}

	public boolean isSameObject(Object o) {
		return this == o;
	}

	/**
	 * True when any entry of the types array is a feed that the PlaylistManager must fetch.
	 */
	public static boolean isExpandable(Context c, int typesRes, int filesRes) {
		// Resource entries are parsed one by one; the first FEED ends the scan.
		for (String type : c.getResources().getStringArray(typesRes)) {
			if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.FEED) return true;
		}
		return false;
	}

	/**
	 * There is no static state to prepare.
	 */
	public static void ensureInitialized() {
	}

	/**
	 * The four arrays are parallel. If any of the other three is shorter than files, an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	static List<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] types) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < files.length; i++) {
			items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
		}
		return items;
	}

	/**
	 * Builds a screen's list from its string arrays.
	 */
	public static class PlaylistBuilder {
		public String folder;
		public String playlistId;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistBuilder(Context context) {
		}

		/**
		 * Each call appends, so tracks from several resource sets can be combined in order.
		 */
		public PlaylistBuilder addTracks(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources r = c.getResources();
			items.addAll(makeItems(r.getStringArray(filesRes), r.getStringArray(titlesRes),
					r.getStringArray(descriptionsRes), r.getStringArray(typesRes)));
			return this;
		}

		public Playlist build() {
			// Name is always null here, and the timestamp is the time of building.
			return new Playlist(playlistId, null, folder, expandMode, shuffleMode, repeatMode,
					new ArrayList<AudioItem>(items), System.currentTimeMillis());
		}
	}

	/**
	 * Builds the expanded list on a PlaylistManager's worker thread: each feed entry is fetched
	 * and every RSS item with an enclosure becomes a track. cancel() may come from the main thread.
	 */
	public static class PlaylistExpander {
		public String folder;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Written on the worker thread and read from others, hence volatile.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Keeps entry order: non-feed entries are copied, and each feed is replaced by its items.
		 * A cancel is checked between entries and inside a feed, and the state still becomes DONE.
		 * An I/O or parse error in any feed sets FAILED, so build() returns null even for the
		 * tracks already read.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = PlaylistLoader.LoaderState.RUNNING;
			try {
				for (AudioItem item : makeItems(files, titles, descriptions, types)) {
					if (cancelled) break;
					if (item.type == AudioItem.TrackType.FEED) readFeed(item.url);
					else items.add(item);
				}
				state = PlaylistLoader.LoaderState.DONE;
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				state = PlaylistLoader.LoaderState.FAILED;
			}
			return this;
		}

		private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try {
				// Namespace processing is off, so the iTunes tag keeps its prefix in getName().
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				// With a null encoding the pull parser works the encoding out from the stream
				// itself.
				parser.setInput(connection.getInputStream(), null);
				AudioItem item = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
						// Elements seen before the first item, such as the channel title, are
						// ignored because item is still null.
						item = new AudioItem(null, null, null, AudioItem.TrackType.URL);
					} else if (event == XmlPullParser.START_TAG && item != null) {
						// nextText() leaves the parser on the element's end tag, and the loop's
						// next() goes on from there.
						if ("title".equals(tag)) item.title = parser.nextText();
						else if ("description".equals(tag)) item.description = parser.nextText();
						else if ("itunes:author".equals(tag) || ("author".equals(tag) && item.artist == null)) item.artist = parser.nextText();
						else if ("enclosure".equals(tag)) item.url = parser.getAttributeValue(null, "url");
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag) && item != null) {
						// Items without an enclosure url are dropped.
						if (item.url != null) items.add(item);
						item = null;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * Returns null when cancelled or failed.
		 */
		public Playlist build() {
			if (cancelled || state == PlaylistLoader.LoaderState.FAILED) return null;
			return new Playlist(id, name, folder, expandMode, shuffleMode, repeatMode,
					new ArrayList<AudioItem>(items), System.currentTimeMillis());
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files directory. The PlaylistManagers set
	 * state to CANCELLED from the main thread.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Set to CANCELLED from the main thread while load or save run elsewhere, hence volatile.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * The loaded list's build or expansion time.
		 */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when the file is missing. Unreadable JSON sets FAILED.
		 */
		public void load(Context c, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			StringBuilder text = new StringBuilder();
			// openFileInput throws FileNotFoundException for a missing file, before any state
			// other than RUNNING is set.
			Reader reader = new InputStreamReader(c.openFileInput(fileName), "UTF-8");
			try {
				char[] buffer = new char[4096];
				for (int n; (n = reader.read(buffer)) != -1; ) text.append(buffer, 0, n);
			} finally {
				reader.close();
			}
			// A cancel that arrives during reading skips the parse, and state stays CANCELLED.
			if (state == LoaderState.CANCELLED) return;
			try {
				JSONObject json = new JSONObject(text.toString());
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
							o.optString("description", null), AudioItem.TrackType.parse(o.optString("type", null)));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					items.add(item);
				}
				String expandMode = json.optString("expandMode", null);
				// A missing timestamp throws JSONException, and an unknown expandMode name makes
				// valueOf throw IllegalArgumentException. Both end as FAILED.
				timestamp = json.getLong("timestamp");
				playlist = new Playlist(json.optString("id", null), json.optString("name", null),
						json.optString("folder", null), expandMode != null ? ExpandMode.valueOf(expandMode) : null,
						ShuffleMode.SEQUENTIAL, RepeatMode.OFF, items, timestamp);
				if (state != LoaderState.CANCELLED) state = LoaderState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
			}
		}

		/**
		 * Returns null until a load succeeds, unless the list came through the constructor.
		 */
		public Playlist createPlaylist(Context c) {
			return playlist;
		}

		/**
		 * Writes the list with its own timestamp, not the time of writing.
		 */
		public void save(Context c, String fileName) throws IOException {
			// Needs the list given to the constructor; saving from the no-argument constructor
			// throws NullPointerException.
			state = LoaderState.RUNNING;
			JSONObject json = new JSONObject();
			try {
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					// org.json drops a key whose value is put as null, so null fields are left out
					// and load() reads them back as null through optString.
					array.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("artist", item.artist).put("album", item.album)
							.put("year", item.year).put("type", item.type.name()));
				}
				json.put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
						.put("expandMode", playlist.expandMode != null ? playlist.expandMode.name() : null)
						.put("timestamp", playlist.timestamp).put("items", array);
			} catch (JSONException e) {
				// Wrapped so that callers handle only IOException.
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any existing file of that name.
			Writer writer = new OutputStreamWriter(c.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
			try {
				writer.write(json.toString());
			} finally {
				writer.close();
			}
			if (state != LoaderState.CANCELLED) state = LoaderState.DONE;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
