/*
 * Handles a finished track-info lookup: fills the activity's track-info fields from the item and
 * any loaded info, then replaces the waiting dialog 3 with the info dialog 2.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

final class TrackInfoListenerImpl implements InfoListener {
    final Audio480746 activity;
    final AudioItem item;

    TrackInfoListenerImpl(Audio480746 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo info) {
        // dialog 3 waits for the track info, dialog 2 shows it
        activity.removeDialog(3);
        activity.closeStreamMediaPlayer();
        activity.trackInfoTitle = item.title;
        // When no info came back, artist, album and year are set to empty strings, so dialog 2
        // shows blanks instead of values from an earlier track.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast text is always cleared, whether or not info was loaded.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.touch();
        activity.showingTrackInfo = true;
        activity.hideMenus();
        activity.showDialog(2);
    }
}
