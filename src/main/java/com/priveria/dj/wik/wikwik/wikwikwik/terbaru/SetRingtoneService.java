/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * item, folder and sound type; copyToMediaStore opens the source through open and writes it to
 * shared storage with copy; the returned content URI then becomes the system default. Any
 * exception on the way, including a failed MediaStore insert, turns the broadcast from
 * RINGTONE_SET into ERROR. The outcome is reported only through a local broadcast.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the shared ringtone, notification or alarm folder, registers it in the
 * MediaStore and makes it the default sound of that type. The screens have already refused live
 * streams, ringtones without telephony and missing storage, and obtained WRITE_SETTINGS.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// This starts as success and only the catch replaces it, so exactly one result broadcast
		// goes out per intent.
		String result = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.RINGTONE_SET";
		try {
			AudioItem item = intent.getParcelableExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.AUDIO_ITEM");
			String folder = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.AUDIO_FOLDER");
			// Without the extra the type is TYPE_RINGTONE, and the same type picks the folder and
			// the default to set, so the two always agree.
			int type = intent.getIntExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			Uri uri = copyToMediaStore(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (Exception e) {
			e.printStackTrace();
			result = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.ERROR";
		}
		Intent resultIntent = new Intent(result);
		// LocalBroadcastManager delivers only to filters that list every category of the intent,
		// so receivers must add CATEGORY_DEFAULT.
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	/**
	 * Opens the asset, the cached copy or the URL.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// For an asset item, url is a path relative to folder.
		if (item.isAsset())
			return getAssets().open(folder + "/" + item.url);
		// The registry may hold no map under this name; then, as when the file is not cached, the
		// track is read from its URL.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
		if (cacheMap != null && cacheMap.hasCachedFile(item.url))
			return new FileInputStream(cacheMap.getPath(item.url));
		return new URL(item.url).openStream();
	}

	/**
	 * The file is named after the sanitized title plus the extension of the url. From API 29 it is
	 * inserted into the MediaStore and written through it; before, it is written into the public
	 * folder and then inserted with its path.
	 */
	private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
		String name = item.url.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
		String title = item.title != null && item.title.trim().length() > 0 ? item.title.trim() : (dot >= 0 ? name.substring(0, dot) : name);
		// Characters not allowed in file names become underscores, so the title A/B: C gives A_B_
		// C.mp3.
		String fileName = title.replaceAll("[\\\\/:*?\"<>|]", "_") + (extension.length() > 0 ? "." + extension : "");
		// An unknown or empty extension gives null here, and the MIME type then falls back to
		// audio/mpeg.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

		String directory;
		String flag;
		// Any type value other than notification or alarm is stored as a ringtone.
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.AudioColumns.IS_ALARM;
		} else {
			directory = Environment.DIRECTORY_RINGTONES;
			flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(flag, true);

		ContentResolver resolver = getContentResolver();
		Uri uri;
		// The source is opened before any output exists and is closed in the finally block on
		// every path; copy closes only the output.
		InputStream in = open(item, folder);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// From Q the row is created first, and its URI supplies the output stream;
				// RELATIVE_PATH places the file in the shared folder.
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
					throw new IOException("MediaStore insert failed: " + fileName);
				copy(in, resolver.openOutputStream(uri));
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, fileName);
				// An existing file of the same name is overwritten, and if the folder could not be
				// made this throws, so the intent ends in ERROR.
				copy(in, new FileOutputStream(file));
				String path = file.getAbsolutePath();
				values.put(MediaStore.MediaColumns.DATA, path);
				Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
				// A row left from an earlier copy to the same path would make the insert fail.
				resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
				uri = resolver.insert(table, values);
				if (uri == null)
					throw new IOException("MediaStore insert failed: " + path);
			}
		} finally {
			in.close();
		}
		return uri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// resolver.openOutputStream may return null; that is turned into an IOException, so the
		// service reports ERROR.
		if (out == null)
			throw new IOException("no output stream");
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		} finally {
			out.close();
		}
	}
}
