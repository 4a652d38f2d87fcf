/*
 * Looks up the artist, album and year of a remote audio file off the main thread. doInBackground
 * reads the tags into a TrackInfo, and onPostExecute hands that, or null, to the listener on the
 * main thread.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file, run with execute(url). The listener gets null when the file
 * cannot be read.
 */
final class RemoteInfoTask extends TrackInfoTask<TrackInfo> {
    private final InfoListener listener;

    RemoteInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        // A new retriever is made for each run, and the finally block releases it on every path,
        // including the failure that makes the result null.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An http(s) source needs the overload with headers.
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
