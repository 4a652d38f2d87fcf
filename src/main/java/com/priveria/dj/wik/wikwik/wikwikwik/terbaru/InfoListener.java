package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

/**
 * Receives the tags read by AssetLoadTask or RemoteInfoTask, on the main thread.
 */
interface InfoListener {
    /**
     * @param trackInfo the tags, or null if they could not be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
