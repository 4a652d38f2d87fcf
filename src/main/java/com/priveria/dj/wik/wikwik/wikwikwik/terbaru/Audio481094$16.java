/*
 * Handles a metadata load for one captured AudioItem of an Audio481094 instance: success shows
 * that item's track info, and two error codes store the failing URL in its lastBadHtml field.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

final class Audio481094$16 implements ItemDataLoader.LoadCallback {
    final Audio481094 audio;
    final AudioItem item;

    Audio481094$16(Audio481094 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata itemData) {
        this.audio.showTrackInfo(this.item, itemData);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // -2 is ignored. -3 and -1 keep the stream URL as lastBadHtml. Other codes change
        // nothing.
        switch (responseCode) {
        case -2:
            break;
        case -3:
        // These cases fall into the empty default, which ends the switch.
        case -1:
            this.audio.lastBadHtml = url;
        default:
        }
    }
}
