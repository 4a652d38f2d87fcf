package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

/**
 * Shows track info.
 */
final class ShowTrackInfoRunnable implements Runnable {

	/**
	 * Audio ref.
	 */
	final Audio481099 audio;

	/**
	 * item ref.
	 */
	final AudioItem item;

	/**
	 * Shows track info.
	 * @param audio audio ref.
	 * @param item item ref.
	 */
	ShowTrackInfoRunnable(Audio481099 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {

		// show track info
		audio.removeDialog(3);
		// Clears the previous track's fields; this path has no fetched info, so only title and
		// description come from the item.
		audio.resetTrackInfo();
		audio.hideControlsHandler();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// The fields must be assigned before setupWebView and showDialog read them.
		audio.setupWebView();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
