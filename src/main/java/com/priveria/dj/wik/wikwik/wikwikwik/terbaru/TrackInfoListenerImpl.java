package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

final class TrackInfoListenerImpl implements TrackInfoListener {
    final Audio480746 activity;
    final AudioItem item;

    TrackInfoListenerImpl(Audio480746 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // dialog 3 waits for the track info, dialog 2 shows it
        activity.removeDialog(3);
        Audio480746.access$5300(activity);
        activity.infoTitle = item.title;
        if (info != null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoGenre = info.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // The comment is always cleared, whether or not info was loaded.
        activity.infoComment = "";
        activity.infoLocation = item.location;
        Audio480746.access$5100(activity);
        // Set before showDialog(2) opens the dialog.
        activity.trackInfoRequested = true;
        Audio480746.access$5500(activity);
        activity.showDialog(2);
    }
}
