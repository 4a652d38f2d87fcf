/*
 * Runnable that shows track info for one AudioItem with no fetched details: only the title and
 * description come from the item, while artist, album, year and shoutcast are always blanked
 * before dialog 2 is shown.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

	final class Audio480742$18 implements Runnable {
		final Audio480742 owner;
		final AudioItem item;

		Audio480742$18(Audio480742 audio, AudioItem audioItem) {
			owner = audio;
			item = audioItem;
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
