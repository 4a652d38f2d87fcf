package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

/**
 * Callback receiving the loaded data of an audio item.
 */
final class AudioItemLoadCallback implements ItemDataLoader.LoadCallback {

    /**
	 * Audio ref.
	 */
	final Audio481099 audio;

	/**
	 * Item ref.
	 */
	final AudioItem item;

	/**
	 * Creates the callback.
	 * @param audio audio ref.
	 * @param item item ref.
	 */
	AudioItemLoadCallback(
			Audio481099 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void onLoaded(TrackMetadata itemData) {

		// show info
		audio.showTrackInfo(item, itemData);
	}

	@Override
	public final void onError(String url, int error) {

		// keep the stream URL only for error codes -3 and -1
		if (error == -3 ||
				error == -1) {
			// Only the most recent URL is kept; each later error with either code overwrites it,
			// and other codes leave it unchanged.
			audio.lastBadHtml = url;
		}
	}
}
