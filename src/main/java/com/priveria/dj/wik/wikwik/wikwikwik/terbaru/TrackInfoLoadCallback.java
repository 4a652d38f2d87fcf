package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

/**
 * Only the error codes are handled here. Loaded data is passed straight to
 * Audio480746.showTrackInfo.
 */
final class TrackInfoLoadCallback implements ItemDataLoader.LoadCallback {
    final Audio480746 activity;
    final AudioItem item;

    TrackInfoLoadCallback(Audio480746 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata itemData) {
        activity.showTrackInfo(item, itemData);
    }

    @Override
    public final void onError(final String url, final int code) {
        // only error codes -3 and -1 record the stream URL
        switch (code) {
            case -3:
                activity.lastBadHtml = url;
                break;
            case -1:
                activity.lastBadHtml = url;
                break;
            // For any other code, lastBadHtml keeps its previous value.
            default:
        }
    }
}
