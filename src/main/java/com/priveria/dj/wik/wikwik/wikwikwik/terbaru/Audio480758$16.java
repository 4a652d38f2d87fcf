package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

final class  Audio480758$16 implements ItemDataLoader.LoadCallback {
	final Audio480758 owner;
	final AudioItem item;

	Audio480758$16(Audio480758 audio, final AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata itemData) {
		owner.showTrackInfo(item, itemData);
	}

	@Override
	public final void onError(String url, int status) {
		// Only status codes -1 and -3 keep the stream URL; other errors are ignored.
		if (status == -1 || status == -3) {
			owner.lastBadHtml = url;
		}
	}
}
