/*
 * Ends a track info request that produced nothing, on the activity it was built with, so neither
 * info nor progress dialog stays open.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.widget.Toast;

final class Audio332470_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio332470 audio;

    Audio332470_UnableToGetTrackInfoRunnable(Audio332470 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3, then shows a long toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
