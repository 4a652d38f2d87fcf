package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.widget.Toast;

final class Audio481094$19 implements Runnable {
    final /* synthetic */ Audio481094 audio;

    Audio481094$19(Audio481094 audio2) {
        this.audio = audio2;
    } // Audio481094$19 constructor

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
