/*
 * Opens an HTTP connection and follows up to MAX_REDIRECTS redirects itself, rejecting error
 * statuses and refused content types. It then streams the body to toFile while reporting progress
 * to the ProgressListener, which may abort. The connection is always disconnected, and toFile is
 * removed after a failure or an abort that happens once the file was opened.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP(S) for FileDownloader.
 */
public final class WebDownloader {
    private static final int MAX_REDIRECTS = 5;

    private WebDownloader() {
    }

    public interface ProgressListener {
        /** Bytes between two onProgress calls; read after setTotalBytes. */
        int getProgressInterval();

        /** 0 when the size is unknown. */
        void setTotalBytes(long total);

        /** Returns true to abort the download. */
        boolean onProgress(long bytes);
    }

    /**
     * An aborted download deletes the partial file and returns normally. On an IOException the
     * partial file is deleted and the exception rethrown.
     */
    static void downloadFile(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener l) throws IOException {
        HttpURLConnection connection = null;
        // Set only once FileOutputStream has opened toFile, so a failure before that leaves an
        // existing file at that path alone.
        boolean created = false;
        try {
            URL url = new URL(fromUri);
            // Redirects are followed by hand, since HttpURLConnection does not follow http to https.
            for (int redirects = 0; ; redirects++) {
                URLConnection urlConnection = url.openConnection();
                if (!(urlConnection instanceof HttpURLConnection))
                    throw new IOException("Unsupported URL: " + fromUri);
                connection = (HttpURLConnection) urlConnection;
                connection.setInstanceFollowRedirects(false);
                if (acceptHeader != null)
                    connection.setRequestProperty("Accept", acceptHeader);
                int code = connection.getResponseCode();
                // 304 is not treated as a redirect; like any other code below 400 it ends the loop
                // and is read as success.
                if (code >= 300 && code < 400 && code != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    String location = connection.getHeaderField("Location");
                    // redirects counts the redirects already followed, so five are followed and a
                    // sixth 3xx response throws; a 3xx without Location throws at once.
                    if (location == null || redirects >= MAX_REDIRECTS)
                        throw new IOException("HTTP " + code);
                    url = new URL(url, location);
                    connection.disconnect();
                    // Cleared so the outer finally does not disconnect this connection again if
                    // the next openConnection throws.
                    connection = null;
                    continue;
                }
                if (code >= 400)
                    throw new IOException("HTTP " + code);
                break;
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                int semicolon = contentType.indexOf(';');
                // Example: text/html; charset=utf-8 becomes text/html, so the collection must hold
                // lower-case types for contains to match.
                String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type: " + mimeType);
            }

            // getContentLength gives -1 when the size is unknown, which becomes 0.
            l.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int interval = l.getProgressInterval();

            boolean aborted = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(toFile);
                created = true;
                try {
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    // With an interval of 1000 and 8192-byte reads, progress fires at 8192 and
                    // next at 9192 or later, so at most once per read; an interval of 0 reports on
                    // every read.
                    long nextProgress = interval;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        if (bytes >= nextProgress) {
                            nextProgress = bytes + interval;
                            if (l.onProgress(bytes)) {
                                aborted = true;
                                break;
                            }
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // The file is deleted only after both streams are closed. The method then returns
            // normally, so the caller tells an abort from success by its own onProgress answer.
            if (aborted)
                toFile.delete();
        } catch (IOException e) {
            if (created)
                toFile.delete();
            throw e;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
