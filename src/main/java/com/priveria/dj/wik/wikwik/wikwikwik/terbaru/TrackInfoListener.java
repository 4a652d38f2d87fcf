/*
 * Closes dialog 3 and the stream player, then fills the owner's track-info fields from the item's
 * title and description and from the retrieved artist, album and year. It then marks the owner as
 * showing track info, hides its menus and shows dialog 2.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

/**
 * Receives the detailed information retrieved for an {@link AudioItem} and shows it
 * in the track info dialog.
 *
 * @see InfoListener
 */
final class TrackInfoListener implements InfoListener {

    final Audio480752 owner;
    final AudioItem item;

    TrackInfoListener(Audio480752 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo){
        owner.removeDialog(3);

        owner.closeStreamMediaPlayer();

        owner.trackTitle = item.title;

        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so values from an earlier track are not shown.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        owner.touch();
        owner.showingTrackInfo = true;

        owner.hideMenus();

        owner.showDialog(2);
    }

}
