package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.widget.Toast;

/**
 * {@link Runnable} that tells the user the track info could not be retrieved.
 */
final class TrackInfoErrorTask implements Runnable {

    final Audio480752 owner;

    TrackInfoErrorTask(Audio480752 owner) {
        this.owner = owner;
    }

    @Override
    public final void run(){
        // Dialog 3 is removed before the toast so it does not stay open after the failure.
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
