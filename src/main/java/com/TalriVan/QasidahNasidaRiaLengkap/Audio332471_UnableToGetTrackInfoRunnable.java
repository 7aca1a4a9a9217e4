/*
 * Ends a track info request that produced nothing, on the activity it was built with, leaving no
 * progress dialog open.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.widget.Toast;

final class Audio332471_UnableToGetTrackInfoRunnable implements Runnable {

    final Audio332471 audio;

    Audio332471_UnableToGetTrackInfoRunnable(Audio332471 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3, then shows a long toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
