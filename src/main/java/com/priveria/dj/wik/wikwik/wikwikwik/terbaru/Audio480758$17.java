package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

final class  Audio480758$17 implements InfoListener {
	final Audio480758 this$0;
	final AudioItem val$item;

	Audio480758$17(Audio480758 audio, final AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.closeStreamMediaPlayer();
		this$0.trackInfoTitle = val$item.title;
		// Without track info, artist, album and year are blanked so values from a previous track
		// don't show. Dialog 3 is removed before dialog 2 opens.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.touch();
		this$0.showingTrackInfo = true;
		this$0.hideMenus();
		this$0.showDialog(2);
	}
}
