/*
 * Runnable that closes dialog 3 and tells the user with a long toast that track info could not be
 * fetched, changing no info fields.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.widget.Toast;

final class Audio332473_UnableToGetTrackInfoRunnable implements Runnable {
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio332473_UnableToGetTrackInfoRunnable(final Audio332473 activity) {
        this.activity = activity;
    }

    final Audio332473 activity;
}
