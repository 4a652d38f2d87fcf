/*
 * Runs as a TrackInfoTask and reads a live stream's SHOUTcast status page into a TrackMetadata. It
 * keeps the stream URL and an error code in fields. doInBackground fills them and onPostExecute
 * passes them to the LoadCallback.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page (/7.html) of a live stream, run with execute(streamUrl). On
 * failure the callback gets onError(streamUrl, code) with -1 (no page), -2 (timed out) or -3 (not
 * a status page); onLoaded always follows, with {@link TrackMetadata#empty()} after a failure.
 */
final class HtmlFetchTask extends TrackInfoTask<TrackMetadata> {
    /**
     * Applies to both connecting and reading, so a dead server fails with -2 after at most about
     * 10 s per phase.
     */
    private static final int TIMEOUT_MS = 10000;

    private final ItemDataLoader.LoadCallback callback;
    private String url;
    /**
     * Stays 0 on success; onPostExecute uses a nonzero value to decide whether to call onError.
     */
    private int error;

    HtmlFetchTask(ItemDataLoader.LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(Object... params) {
        url = (String) params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            // Keeps the stream's protocol, host and port but drops its path. A URL with no port
            // gives getPort() -1, which the URL constructor treats as the default port.
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            // The server sends the status page only to a browser, and the audio stream otherwise.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200 counts as no page (-1), with no body read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -1;
                return TrackMetadata.empty();
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1)
                    page.append(buffer, 0, count);
            } finally {
                reader.close();
            }
            // The song title is last and may itself contain commas.
            String[] values = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (values.length < 7) {
                error = -3;
                return TrackMetadata.empty();
            }
            return new TrackMetadata(values);
        } catch (SocketTimeoutException e) {
            error = -2;
        } catch (IOException e) {
            error = -1;
        } catch (NumberFormatException e) {
            error = -3;
        } finally {
            // Runs on every path, including the early returns.
            if (connection != null)
                connection.disconnect();
        }
        return TrackMetadata.empty();
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // onError comes first, so the callback knows about the failure before it receives the
        // empty metadata.
        if (error != 0)
            callback.onError(url, error);
        callback.onLoaded(metadata);
    }
}
