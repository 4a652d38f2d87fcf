/*
 * Callback for loading data for one AudioItem: a success hands the metadata and item to the
 * owner's showTrackInfo, and an error records the URL in lastBadHtml only for codes -3 and -1.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

final class Audio480742$16 implements ItemDataLoader.LoadCallback {
    final Audio480742 owner;
    final AudioItem item;

    Audio480742$16(Audio480742 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int responseCode) {
        switch (responseCode) {
            // -3 falls through to -1, so both codes store the URL; every other code is ignored.
            case -3:
            case -1:
                owner.lastBadHtml = url;
            default:
                break;
        }
    }
}
