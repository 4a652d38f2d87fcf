/*
 * Callback that runs when track info arrives. It closes dialog 3 and the stream player, fills the
 * owner's track-info fields from the item and the TrackInfo, marks track info as showing and opens
 * dialog 2.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

final class  Audio480758$17 implements InfoListener {
	final Audio480758 owner;
	final AudioItem item;

	Audio480758$17(Audio480758 audio, final AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.closeStreamMediaPlayer();
		owner.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year instead of failing.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.touch();
		owner.showingTrackInfo = true;
		owner.hideMenus();
		owner.showDialog(2);
	}
}
