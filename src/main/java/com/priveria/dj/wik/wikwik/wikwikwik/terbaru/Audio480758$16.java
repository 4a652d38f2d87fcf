package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

final class  Audio480758$16 implements ItemDataLoader.LoadCallback {
	final Audio480758 this$0;
	final AudioItem val$item;

	Audio480758$16(Audio480758 audio, final AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata itemData) {
		this$0.showTrackInfo(val$item, itemData);
	}

	@Override
	public final void onError(String badHtml, int status) {
		// Only status codes -1 and -3 keep the stream URL; other errors are ignored.
		if (status == -1 || status == -3) {
			this$0.lastBadHtml = badHtml;
		}
	}
}
