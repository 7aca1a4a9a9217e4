/*
 * Runnable for the case where track info cannot be retrieved: it reports the failure on the owner
 * activity without changing any track-info field or opening dialog 2.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.widget.Toast;

final class Audio332474_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio332474 owner;

    Audio332474_UnableToGetTrackInfoRunnable(final Audio332474 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        // Shows a long toast instead of the info dialog after removing dialog 3.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
