package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

/**
 * Shows track info from the item alone, with no lookup. Artist, album, year and shoutcast are
 * always empty, unlike in TrackInfoResultListener.
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	private final Audio480763 owner;
	private final AudioItem item;
	
	ShowTrackInfoRunnable(Audio480763 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.hideRingtoneProgressBar();

		this.owner.initCoverArt();

		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = ""; //$NON-NLS-1$
		this.owner.trackInfoAlbum = ""; //$NON-NLS-1$
		this.owner.trackInfoYear = ""; //$NON-NLS-1$
		this.owner.trackInfoShoutcast = ""; //$NON-NLS-1$
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshToggleChrome();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
