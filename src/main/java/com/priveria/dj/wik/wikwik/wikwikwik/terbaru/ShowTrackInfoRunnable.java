package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

/**
 * Opens dialog 2 without loaded track info. Only the title and description come from the item.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio480746 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio480746 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3 waits for the track info, dialog 2 shows it
        activity.removeDialog(3);
        activity.closeStreamMediaPlayer();
        activity.hideMenus();
        activity.trackInfoTitle = item.title;
        // These fields are emptied so values from an earlier track are not shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.touch();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
