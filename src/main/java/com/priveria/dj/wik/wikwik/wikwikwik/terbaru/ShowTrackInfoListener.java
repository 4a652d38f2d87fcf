package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

/**
 * Receives track info and shows it.
 */
final class ShowTrackInfoListener implements InfoListener {

	/**
	 * Audio ref.
	 */
	final Audio481099 audio;

	/**
	 * Item ref.
	 */
	final AudioItem item;

	/**
	 * Creates the listener.
	 * @param audio audio ref.
	 * @param item item ref.
	 */
	ShowTrackInfoListener(Audio481099 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		audio.removeDialog(3);
		audio.resetTrackInfo();

		audio.trackTitle = item.title;
		// A null trackInfo clears artist, album and year to empty strings rather than leaving the
		// values of the previous track.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;

		// All track fields are set before setupWebView and showDialog, so both use the values of
		// this item.
		audio.setupWebView();

	    audio.showingTrackInfo = true;
	    audio.hideControlsHandler();
		audio.showDialog(2);
	}
}
