package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

	/**
	 * Used when no track info is available. It leaves the fields as the null-info path of
	 * Audio480742$17 does.
	 */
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

			Audio480742.access$5300(owner);

			Audio480742.access$5500(owner);

			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
			owner.trackInfoComment = "";
			owner.trackInfoPath = item.path;

			Audio480742.access$5100(owner);

			// Set before showDialog(2), after every field has been assigned.
			owner.trackInfoReady = true;

			owner.showDialog(2);
		}
	}
