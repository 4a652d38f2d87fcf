package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

/**
 * Load callback that ties an item load to the given Audio481094 and AudioItem.
 */
final class Audio481094$16 implements ItemDataLoader.LoadCallback {
    final /* synthetic */ Audio481094 audio;
    final /* synthetic */ AudioItem item;

    Audio481094$16(Audio481094 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    } // Audio481094$16 constructor

    @Override
    public final void onLoaded(TrackMetadata itemData) {
        this.audio.showTrackInfo(this.item, itemData);
    }

    @Override
    public final void onError(String response, int responseFromMasterLoader) {
        // -2 is ignored. -3 and -1 keep the stream URL as loadErrorMessage. Other codes change
        // nothing.
        switch (responseFromMasterLoader) {
        case -2:
            break;
        case -3:
        case -1:
            this.audio.loadErrorMessage = response;
        default:
        } // switch
    }
}
