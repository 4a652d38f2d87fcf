/*
 * Reads an asset's tags off the main thread with MediaMetadataRetriever, then hands the TrackInfo,
 * or null, to an InfoListener on the main thread.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, run with execute(assetFileDescriptor). The listener gets null
 * when the file cannot be read. The descriptor is closed when done.
 */
final class AssetLoadTask extends TrackInfoTask<TrackInfo> {
    private final InfoListener listener;

    AssetLoadTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        AssetFileDescriptor fd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit the read to this asset's slice of the descriptor's
            // file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // TrackInfo is built before the finally block releases the retriever, so it must take
            // what it needs from the retriever in its constructor.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fd.close();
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
