/*
 * Listener that shows fetched track details for one AudioItem: it removes dialog 3, closes the
 * stream player, fills the owner's track-info fields from the item and the info, then marks track
 * info as showing and shows dialog 2.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

	final class Audio480742$17 implements InfoListener {
		final Audio480742 owner;
		final AudioItem item;

		Audio480742$17(Audio480742 audio, AudioItem audioItem) {
			owner = audio;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			owner.removeDialog(3);

			owner.closeStreamMediaPlayer();

			owner.trackInfoTitle = item.title;

			// A null info blanks artist, album and year rather than leaving values from an earlier
			// track.
			if (info != null) {
				owner.trackInfoArtist = info.artist;
				owner.trackInfoAlbum = info.album;
				owner.trackInfoYear = info.year;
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
