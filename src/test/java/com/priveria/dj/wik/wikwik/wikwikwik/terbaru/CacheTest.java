/*
 * Drives AudioCacheService end to end under Robolectric. Each test builds the Audio480738 screen
 * through Host, sends the service intents or calls it directly, and polls with Host.await until
 * the expected state, file or broadcast appears. setUp serves zero-filled bodies of 3000 and 2000
 * bytes, and tearDown closes the screen before the server. Because Host.start clears the cache
 * registry and the broadcast receivers, each startScreen behaves like a fresh process.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import static com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Host.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The download cache: AudioCacheService's intents, FileDownloader, the cache files and the screens' bind. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String URL = "http://media.example.org/djwikwik/remix1.mp3";
    private static final String URL2 = "http://media.example.org/djwikwik/remix2.mp3";
    /**
     * The name of the file the service saves to, and also the key its map is registered under.
     */
    private static final String CACHE = "audio_cache.dat";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private AudioCacheService cache;
    /**
     * Set by startScreen and cleared by stop; null means no screen is open.
     */
    private ActivityController<Audio480738> screen;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer().put("/djwikwik/remix1.mp3", "audio/mpeg", new byte[3000])
                .put("/djwikwik/remix2.mp3", "audio/mpeg", new byte[2000]);
    }

    @After
    public void tearDown() {
        stop();
        server.close();
    }

    /** Builds the screen, which binds the cache service and loads audio_cache.dat into it. */
    private void startScreen() {
        // Host.start must come first, because it registers the binders that the screen's
        // bindService receives during setup; Host.run then delivers the intents the screen
        // started.
        Host.start();
        screen = Robolectric.buildActivity(Audio480738.class).setup();
        cache = Host.service(AudioCacheService.class);
        Host.run();
    }

    /** Closes the screen and destroys the cache service, as the system does once it is unbound. */
    private void stop() {
        // The screen goes before the service, and the fields are nulled, so a second call from
        // tearDown does nothing.
        if (screen != null) screen.pause().stop().destroy();
        if (cache != null) cache.onDestroy();
        screen = null;
        cache = null;
    }

    private void send(String action, String url, PendingIntent autoplay) {
        // An explicit intent to the service; the autoplay extras go along only when a
        // PendingIntent is given.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        if (autoplay != null) {
            intent.putExtra(P + "extra.AUTOPLAY", true);
            intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        }
        app.startService(intent);
    }

    private boolean state(String url, CacheItem.CacheState state) {
        return cache.getItem(url).state == state;
    }

    private void download(String url) {
        send("DOWNLOAD", url, null);
        assertTrue(Host.await(() -> state(url, CacheItem.CacheState.DOWNLOADED)));
    }

    /** Whether audio_cache.dat, once fully written, has an entry for url. */
    private boolean saved(String url, CacheItem.CacheState state) {
        try {
            // An IOException, as when the file is missing or half written, counts as false, so
            // await keeps polling.
            return AudioCacheMap.read(app, CACHE).getState(url) == state;
        } catch (IOException e) {
            return false;
        }
    }

    private boolean downloadNotificationShown() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void downloadPutsTheFileInTheCacheAndSavesAudioCacheDat() {
        startScreen();
        download(URL);
        File file = new File(cache.getCachePath(URL));
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        // 3000 bytes is the body put under remix1 in setUp.
        assertEquals(3000, file.length());
        assertTrue(cache.getItem(URL).cached);
        // audio_cache.dat can be written after the state changes, so it is polled rather than
        // checked once.
        assertTrue(Host.await(() -> saved(URL, CacheItem.CacheState.DOWNLOADED)));
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void autoplayFiresOnceTheFileIsThereAlsoWhenItAlreadyWas() {
        startScreen();
        List<Intent> played = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent);
            }
        }, new IntentFilter("test.PLAY"));
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        send("DOWNLOAD", URL, play);
        assertTrue(Host.await(() -> played.size() == 1));
        assertTrue(new File(cache.getCachePath(URL)).exists());
        // The second request finds the file already cached; autoplay must still fire, and the item
        // ends up READY rather than DOWNLOADED.
        send("DOWNLOAD", URL, play);
        assertTrue(Host.await(() -> played.size() == 2));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(URL).state);
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedEntry() {
        startScreen();
        download(URL);
        File file = new File(cache.getCachePath(URL));
        send("DELETE", URL, null);
        assertTrue(Host.await(() -> !file.exists() && !cache.hasCachedFile(URL)));
        // the service is destroyed while the file is being deleted
        download(URL);
        List<Runnable> held = new ArrayList<>();
        // Holding the AsyncTask runnables defers the file deletion until after the service is
        // destroyed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        assertTrue(cache.delete(URL));
        stop();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The executor is restored before the held work runs, and the main looper is idled so that
        // any result posted back is handled.
        held.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        assertFalse(file.exists());
    }

    @Test
    public void refusedMimeTypeEndsInErrorWithItsMessage() {
        server.put("/djwikwik/remix1.mp3", "text/html; charset=utf-8", "<html></html>");
        startScreen();
        List<String> messages = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ERROR");
        // Adding CATEGORY_DEFAULT lets the filter match broadcasts that carry that category; a
        // filter without it would miss them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        send("DOWNLOAD", URL, null);
        // The expected message is the media type without its parameters, as WebDownloader's check
        // reduces it; the first argument prints what did arrive when the assertion fails.
        assertTrue(messages.toString(), Host.await(() -> messages.contains("Unacceptable content type: text/html")));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(URL).state);
        assertFalse(new File(cache.getCachePath(URL)).exists());
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void offlineDownloadLeavesNoNotification() {
        startScreen();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so startDownload must refuse
        // without posting a notification.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(cache.startDownload(URL, false, false, null));
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void cancelIsNotTakenForADownload() {
        startScreen();
        cache.download(URL);
        cache.cancelDownload(URL);
        cache.download(URL2);
        // the downloader takes its intents in order: once URL2 is done, the CANCEL was handled
        assertTrue(Host.await(() -> state(URL2, CacheItem.CacheState.DOWNLOADED) || state(URL2, CacheItem.CacheState.CANCELLED)));
        // The cancel may catch URL mid-download or not at all, so only ERROR is ruled out.
        assertNotEquals(CacheItem.CacheState.ERROR, cache.getItem(URL).state);
        // a CANCEL without extras, for whatever is running
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        Host.run();
    }

    @Test
    public void bindMergesTheScreensCacheFileAndANewServiceLoadsIt() throws Exception {
        // Writes a cache file under the screen's name, holding URL2 paused at progress 1234,
        // before any screen exists.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setState(URL2, CacheItem.CacheState.PAUSED);
        own.setProgress(URL2, 1234);
        own.write(app, "Audio480738_cache.dat");
        startScreen();
        assertTrue(Host.await(() -> !app.getFileStreamPath("Audio480738_cache.dat").exists()));
        assertEquals(1234, cache.getItem(URL2).progress);
        stop();
        // Stopping makes the service save the merged state to audio_cache.dat.
        assertTrue(Host.await(() -> saved(URL2, CacheItem.CacheState.PAUSED)));
        // a new process: nothing in memory, the new service instance reads audio_cache.dat
        AudioCacheService.registerCacheMap(CACHE, null);
        startScreen();
        assertTrue(Host.await(() -> cache.getItem(URL2).progress == 1234));
    }
}
