/*
 * Downloads files one request at a time on an IntentService worker thread and reports each stage
 * through local broadcasts that carry the request's own extras. onHandleIntent reads the source
 * URI, target path and options from the request. downloadFile holds a Wi-Fi lock while
 * WebDownloader does the transfer, with ProgressCallback turning progress reports into PROGRESS
 * broadcasts. Cancel requests are handled on the main thread in onStartCommand, which sets the
 * shared cancelled flags that the worker reads. fromUri and timestamp record the current request
 * so that a cancel can be matched against it.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    ProgressCallback progressCallback;
    /**
     * Written on the main thread by onStartCommand or onDestroy and read on the worker thread,
     * which is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Timestamp extra of the request in progress, 0 when the extra is absent. A cancel carrying an
     * older nonzero timestamp is ignored.
     */
    private volatile long timestamp;
    private volatile String fromUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file when it already exists and overwrite is off, or after WebDownloader
     * returns. Returns null for a null URI or path, or after an IOException, which is first
     * broadcast as ERROR. Whether the download was cancelled is left for the caller to check.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        // If the path is an existing directory, a name is guessed from the URL and the file goes
        // inside it. For example, directory /sdcard/dl with URI .../song.mp3 gives
        // /sdcard/dl/song.mp3.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // No network work and no DOWNLOADING broadcast happen here, yet onHandleIntent still
        // broadcasts DOWNLOADED for the existing file.
        if (!overwrite && toFile.exists())
            return toFile;

        // keep the wifi radio awake while downloading
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in finally frees it
                // completely.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // If acquiring the lock fails, the error is only logged and the download
                    // proceeds without the lock.
                    e.printStackTrace();
                }
            }

            String absolutePath = toFile.getAbsolutePath();

            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                downloadingIntent.putExtras(intent.getExtras());
            downloadingIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TO_PATH", absolutePath);
            broadcastManager.sendBroadcast(downloadingIntent);

            // A fresh callback is made for each download and stored in the field so that
            // onStartCommand and onDestroy can flag it. Copying the request gives every PROGRESS
            // broadcast the caller's extras.
            progressCallback = new ProgressCallback(fromUri, new Intent(intent));
            WebDownloader.downloadFile(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressCallback);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            if (wifiLock != null) {
                if (wifiLock.isHeld())
                    wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Copies the request's extras with the Intent overload of putExtras. The FROM_URI put
     * afterwards replaces any FROM_URI copied from the request.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            cancelledIntent.putExtras(intent);
        cancelledIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Built like the cancel broadcast, adding ERROR_MESSAGE, which is the IOException message or a
     * string resource.
     */
    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            errorIntent.putExtras(intent);
        errorIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is delivered, so every broadcast path can use it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags makes the next onProgress on the worker report cancellation to
        // WebDownloader.
        cancelled = true;
        if (progressCallback != null)
            progressCallback.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels take effect in onStartCommand; when the same intent later reaches this queue, it
        // is dropped.
        if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is missing.
        boolean overwrite = intent.getBooleanExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.OVERWRITE", true);
        // A missing source or target ends the request with an ERROR broadcast before any file or
        // lock work.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the success branch, so a cancelled request reports only CANCELLED even
        // when downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (downloadedFile != null) {
            // notify anyone who cares
            String absolutePath = downloadedFile.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TO_PATH", absolutePath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread because the worker would only see this intent after
            // the current download finishes.
            if (action != null && action.equals("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TIMESTAMP", 0);
                boolean isCurrentEvent = true;
                // A cancel is stale only when both timestamps are nonzero and the cancel's is
                // earlier. A cancel stamped 100 against a current 200 is ignored, while 0 on
                // either side counts as current.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp)
                    isCurrentEvent = false;
                // Because && binds tighter than ||, a cancel with no FROM_URI cancels whatever is
                // running. Otherwise it needs a non-empty URI equal to the current one and a
                // current timestamp.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && isCurrentEvent) {
                    cancelled = true;
                    if (progressCallback != null)
                        progressCallback.cancelled = true;
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still queued here, which is why onHandleIntent ignores the CANCEL
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns WebDownloader's progress reports into PROGRESS broadcasts and passes the cancel flag
     * back through onProgress's return value.
     */
    private final class ProgressCallback implements WebDownloader.ProgressListener {
        private long totalBytes;
        private Intent intent;
        private String fromUri;
        boolean cancelled;

        ProgressCallback(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getProgressInterval() {
            // Reports every 5% of the total but no more often than every 2 MB. 100 MB gives 5 MB
            // and 10 MB gives 2 MB; a total of 0, as before setTotalBytes is called, also gives 2
            // MB.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);  // 5% of the total size, at least 2 MB
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    progressIntent.putExtras(intent.getExtras());
                progressIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PROGRESS_BYTES", progressBytes);
                progressIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            // The value returned is the cancel flag, handed back to WebDownloader on every report.
            return cancelled;
        }
    }
}
