package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

/**
 * Only the error codes are handled here. Loaded data is passed straight to
 * Audio480746.access$3300.
 */
final class TrackInfoLoadCallback implements AudioLoader.LoadCallback {
    final Audio480746 activity;
    final AudioItem item;

    TrackInfoLoadCallback(Audio480746 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ItemData itemData) {
        Audio480746.access$3300(activity, item, itemData);
    }

    @Override
    public final void onError(final String error, final int code) {
        // only error codes -3 and -1 are kept for display
        switch (code) {
            case -3:
                activity.trackInfoError = error;
                break;
            case -1:
                activity.trackInfoError = error;
                break;
            // For any other code, trackInfoError keeps its previous value.
            default:
        }
    }
}
