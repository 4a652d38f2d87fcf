/*
 * Copies three tags out of a MediaMetadataRetriever at construction, so the retriever can be
 * released right afterwards, as RemoteInfoTask does.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A missing tag gives "", so no field is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // The year stays the raw tag text and is neither parsed nor checked.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
