package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

final class  Audio480758$18 implements Runnable {
	final Audio480758 this$0;
	final AudioItem val$item;

	Audio480758$18(Audio480758 audio, final AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.closeStreamMediaPlayer();
		this$0.hideMenus();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.touch();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
