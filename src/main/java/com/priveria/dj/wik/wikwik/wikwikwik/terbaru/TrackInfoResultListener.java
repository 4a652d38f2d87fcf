/*
 * Copies fetched track info into the owner's fields, taking the title and description from the
 * item, then removes dialog 3, refreshes the owner's display, loads cover art and shows dialog 2.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

final class TrackInfoResultListener implements InfoListener {

	private final Audio480763 owner;
	private final AudioItem item;
	
	TrackInfoResultListener(Audio480763 owner,
			AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.hideRingtoneProgressBar();
		this.owner.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year cleared to empty
		// strings so values from an earlier track are not shown.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = ""; //$NON-NLS-1$
			this.owner.trackInfoAlbum = ""; //$NON-NLS-1$
			this.owner.trackInfoYear = ""; //$NON-NLS-1$
		}
		this.owner.trackInfoShoutcast = ""; //$NON-NLS-1$
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshToggleChrome();
		this.owner.showingTrackInfo = true;

		this.owner.initCoverArt();

		this.owner.showDialog(2);
	}
}
