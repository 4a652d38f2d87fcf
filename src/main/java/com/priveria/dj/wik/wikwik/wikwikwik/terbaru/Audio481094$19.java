/*
 * Removes dialog 3 and tells the user, by a long toast, that track info could not be obtained.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.widget.Toast;

final class Audio481094$19 implements Runnable {
    final Audio481094 audio;

    Audio481094$19(Audio481094 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
