/*
 * Runnable that closes dialog 3 and the stream player and shows only the item's title and
 * description, with artist, album and year blank. It then marks track info as showing and opens
 * dialog 2.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

final class  Audio480758$18 implements Runnable {
	final Audio480758 owner;
	final AudioItem item;

	Audio480758$18(Audio480758 audio, final AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.closeStreamMediaPlayer();
		owner.hideMenus();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.touch();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
