/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.widget.Toast;

final class  Audio480758$19 implements Runnable {
	final Audio480758 owner;

	Audio480758$19(Audio480758 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
