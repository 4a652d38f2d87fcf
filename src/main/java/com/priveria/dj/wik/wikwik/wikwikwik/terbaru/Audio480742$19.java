/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * using the owner as its context.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.widget.Toast;

	final class Audio480742$19 implements Runnable {
		final Audio480742 owner;

		Audio480742$19(Audio480742 audio) {
			owner = audio;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);

			Toast.makeText(
					owner,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
