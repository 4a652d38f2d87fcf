package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

/**
 * Forwards loaded item data to the owner and keeps the page content in lastBad7Html for certain
 * result codes.
 */
final class TrackInfoLoadCallback implements ItemDataLoader.LoadCallback {

	private final Audio480763 owner;
	private final AudioItem item;

	TrackInfoLoadCallback(Audio480763 owner,
			AudioItem item) {

		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(ItemData itemData) {
		this.owner.onTrackInfoReady(this.item, itemData);
	}

	@Override
	public final void onLoadResult(String htmlContent, int result) {
		// Keep the page content only for result codes -3 and -1
		switch (result) {
		case -3:
		case -1:
			this.owner.lastBad7Html = htmlContent;
			break;
		// Other codes leave any content stored earlier in place instead of clearing it.
		default:
			break;
		}
	}
}
