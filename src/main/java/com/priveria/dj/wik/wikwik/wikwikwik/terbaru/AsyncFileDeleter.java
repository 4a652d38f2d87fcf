/*
 * Deletes a file on a background thread and passes the result of File.delete to an optional
 * listener on the main thread.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultListener {
		void onResult(boolean result);
	}

	private final DeleteResultListener listener;

	public AsyncFileDeleter(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. The result is false when the file is missing or could not
		// be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (listener != null) listener.onResult(result);
	}
}
