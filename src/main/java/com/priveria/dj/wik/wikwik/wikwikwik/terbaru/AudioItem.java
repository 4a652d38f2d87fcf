/*
 * Describes one playable track and carries it between components as a Parcelable. Its type decides
 * where the player reads it from and whether it can be cached or shared. Identity is the pair of
 * url and type, and the fields go into and come out of a Parcel in one fixed order.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. For an ASSET item, url is the file name inside the playlist's folder;
 * otherwise it is the http(s) URL, which is also the cache key.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of track, read from the _track_types arrays.
	 */
	public enum TrackType {
		ASSET, URL, STREAM, FEED;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Reads "asset", "url", "stream" or "feed" in any case; anything else is URL.
		 */
		static TrackType parse(String s) {
			try {
				// trim and upper-casing with Locale.US make " Feed " read as FEED; a null s throws
				// NullPointerException, caught below, so null also becomes URL.
				return valueOf(s.trim().toUpperCase(Locale.US));
			} catch (RuntimeException e) {
				return URL;
			}
		}
	}

	/**
	 * One shared instance; changing its public fields changes it for every caller of empty().
	 */
	private static final AudioItem EMPTY = new AudioItem();

	public String title, artist, album, year, description;
	public String url;
	public TrackType type;

	AudioItem() {
	}

	AudioItem(String url, String title, String description, TrackType type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * True for a downloadable remote file.
	 */
	public boolean isCacheable() {
		return type == TrackType.URL;
	}

	/**
	 * True when the URL is worth adding to the share and now-playing text.
	 */
	public boolean hasShareableUrl() {
		return type == TrackType.URL || type == TrackType.STREAM;
	}

	public boolean isSameAs(AudioItem o) {
		// An item with a null url is never the same as another, not even itself; only the
		// reference check in areSame covers that case.
		return o != null && url != null && url.equals(o.url) && type == o.type;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	/**
	 * The shared placeholder with every field null.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(description);
		// Writes the enum's name, or null, so createFromParcel can restore a null type.
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.url = in.readString();
			item.title = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			String type = in.readString();
			// valueOf reverses name(); the read order must match writeToParcel field for field.
			item.type = type != null ? TrackType.valueOf(type) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
