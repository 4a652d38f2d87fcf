package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.widget.Toast;

final class  Audio480758$19 implements Runnable {
	final Audio480758 this$0;

	Audio480758$19(Audio480758 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure with a long toast instead of the info dialog.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
