/*
 * When track info cannot be fetched, closes the waiting dialog and shows a long toast saying so.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable{
    final Audio480746 activity;

    UnableToGetTrackInfoRunnable(Audio480746 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // dismisses the wait-for-track-info dialog
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
