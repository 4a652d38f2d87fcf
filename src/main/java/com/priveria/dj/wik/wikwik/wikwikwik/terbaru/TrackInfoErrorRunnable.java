/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be fetched.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	private final Audio480763 owner;

	TrackInfoErrorRunnable(Audio480763 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
