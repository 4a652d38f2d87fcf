package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.widget.Toast;

/**
 * Track info unavailable runnable.
 */
final class TrackInfoErrorRunnable implements Runnable {

	/**
	 * Audio ref.
	 */
	final Audio481099 audio;

	/**
	 * Creates the runnable.
	 * @param audio audio ref.
	 */
	TrackInfoErrorRunnable(Audio481099 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {

		// Dialog 3 is removed before the toast, the same first step as the paths that show track
		// info.
		audio.removeDialog(3);

		// show error message
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
