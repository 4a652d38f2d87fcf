/*
 * Drives the ringtone, notification and alarm entries of Audio480738's context menu under
 * Robolectric and checks what reaches the system. It checks the single MediaStore insert and the
 * folder, flag and display name it carries, along with the bytes written to that row's stream. It
 * also checks the default sound URI for the chosen type and the local broadcast SetRingtoneService
 * sends. setUp builds the activity only after the resolver stream and the broadcast receiver are
 * in place. Each test picks an entry through select(group, track): group 1 is ringtone, 2
 * notification and 3 alarm, and track 0 is the bundled intro, 1 the remote remix and 2 the live
 * stream.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Audio480738's context-menu entries that make a track the ringtone, notification or alarm sound (SetRingtoneService). */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String SET = Host.P + "SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = Host.P + "SetRingtoneService.ERROR";
    private static final String ASSET = "Audio480738/playlist_911739_793900_480738/intro.wav";

    /**
     * Appended by the receiver and read by the Host.await conditions; copy-on-write iteration
     * never throws ConcurrentModificationException if an append lands during a read.
     */
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Collects every byte the service writes to the first inserted row, for comparison with the
     * asset or the served file.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private Application app;
    private Audio480738 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.start();
        // Mounted storage is the starting state for every test; only the last test unmounts it, to
        // see the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // No MediaStore provider runs under Robolectric: the first row inserted is .../media/1, written here.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), written);
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        // Adding the default category does not narrow the filter: an intent without categories
        // still matches, and one carrying CATEGORY_DEFAULT matches too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action is kept; the tests check which of SET and ERROR arrived, not any
                // extras.
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // Built last, so the stream and receiver above are registered before the screen can start
        // the service.
        screen = Robolectric.buildActivity(Audio480738.class).setup().get();
    }

    @Test
    public void ringtoneIsTheCopiedAssetAfterSettingsAndStorageGrants() throws Exception {
        // With write-settings refused, the ringtone entry must first show the dialog whose OK
        // leads to the system settings screen.
        setCanWrite(AppOpsManager.MODE_ERRORED);
        select(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work of the OK click finish before the started activity is read.
        Host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The request names this package as package:<name>, so the settings screen opens for this
        // app.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        setCanWrite(AppOpsManager.MODE_ALLOWED);
        // Write access is allowed before the result is delivered, so the screen moves on to asking
        // for storage instead of asking for settings again.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is delivered by hand, with the request code the activity itself
        // used.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});

        // The copy finishes off the test thread; assertions start only once RINGTONE_SET is
        // recorded.
        assertTrue(Host.await(() -> broadcasts.contains(SET)));
        ContentValues row = inserted();
        assertEquals(Environment.DIRECTORY_RINGTONES, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The .wav extension follows the asset's own file name.
        assertEquals("Wik Wik Intro 1.wav", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The default ringtone now points at the inserted row, .../media/1.
        assertEquals(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Byte-for-byte equal to the bundled asset, so the file was copied whole.
        assertArrayEquals(app.getAssets().open(ASSET).readAllBytes(), written.toByteArray());
    }

    @Test
    public void notificationSoundIsTheCopiedAsset() throws Exception {
        // Storage is granted and write settings are not refused here, so the notification entry
        // reaches the service without any dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(2, 0);

        assertTrue(Host.await(() -> broadcasts.contains(SET)));
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, inserted().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(app.getAssets().open(ASSET).readAllBytes(), written.toByteArray());
    }

    @Test
    public void alarmSoundIsTheRemoteFileFetched() throws Exception {
        byte[] mp3 = "ID3 remote remix bytes".getBytes("UTF-8");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The remote track is expected on this LocalServer path; the await stays inside the try so
        // the download ends before the server closes.
        try (LocalServer server = new LocalServer()) {
            server.put("/djwikwik/remix1.mp3", "audio/mpeg", mp3);
            // Group 3 is alarm, track 1 the remote remix.
            select(3, 1);
            assertTrue(Host.await(() -> broadcasts.contains(SET)));
        }
        ContentValues row = inserted();
        assertEquals(Environment.DIRECTORY_ALARMS, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("Wik Wik Remix 1.mp3", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // The row holds exactly the served bytes.
        assertArrayEquals(mp3, written.toByteArray());
    }

    @Test
    public void unfetchableTrackBroadcastsErrorAndKeepsTheDefault() throws Exception {
        // Read before anything runs, so the unchanged default can be compared afterwards.
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Nothing is put on the server, so fetching the remix fails and the service reports ERROR.
        try (LocalServer server = new LocalServer()) {
            select(2, 1);
            assertTrue(Host.await(() -> broadcasts.contains(ERROR)));
        }
        assertFalse(broadcasts.contains(SET));
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamNoTelephonyAndNoStorageAreRefusedWithToasts() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Track 2 is the live stream; it is refused with a toast before any service start.
        select(3, 2);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // serviceStarted drains the started-service queue, so each later check sees only starts
        // made since the previous one.
        assertFalse(serviceStarted());

        // No phone type means no telephony: the ringtone entry is refused even with storage
        // granted.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals("A ringtone can't be set on a device without telephony", ShadowToast.getTextOfLatestToast());
        assertFalse(serviceStarted());

        // The phone type is still NONE here, but the notification entry does not depend on
        // telephony, so unmounted storage is what produces this toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(2, 0);
        assertEquals("No external storage: unable to set the notification sound", ShadowToast.getTextOfLatestToast());
        assertFalse(serviceStarted());
    }

    /**
     * Builds the item the context menu would deliver: the group id picks ringtone (1),
     * notification (2) or alarm (3), and the item id is the track's row.
     */
    private void select(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this process's uid and package; ERRORED and ALLOWED are
     * the two modes the tests use.
     */
    private void setCanWrite(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Asserts exactly one insert, into the external audio table, and returns its values; the
     * .../media/1 stream registered in setUp only matches when this was the first insert.
     */
    private static ContentValues inserted() {
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
        assertEquals(1, rows.size());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rows.get(0).getUri());
        return rows.get(0).getContentValues();
    }

    private boolean serviceStarted() {
        // getNextStartedService removes each intent it returns, so the loop either stops at the
        // first SetRingtoneService start or empties the queue and answers false.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) return true;
        }
        return false;
    }
}
