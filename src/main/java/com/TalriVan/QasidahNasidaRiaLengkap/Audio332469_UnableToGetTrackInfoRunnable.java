/*
 * Ends a track info request that produced nothing, on the activity it was built with, leaving no
 * progress dialog behind.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.widget.Toast;

final class Audio332469_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio332469 activity;

    Audio332469_UnableToGetTrackInfoRunnable(Audio332469 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is closed first, then a long toast reports the failure.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
