package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

/**
 * Opens dialog 2 without loaded track info. Only the title and location come from the item.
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
        Audio480746.access$5300(activity);
        Audio480746.access$5500(activity);
        activity.infoTitle = item.title;
        // These fields are emptied so values from an earlier track are not shown.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoLocation = item.location;
        Audio480746.access$5100(activity);
        activity.trackInfoRequested = true;
        activity.showDialog(2);
    }
}
