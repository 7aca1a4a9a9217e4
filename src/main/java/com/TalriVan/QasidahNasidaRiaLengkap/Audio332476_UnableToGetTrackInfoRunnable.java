/*
 * Tells the user of an Audio332476 screen that track info could not be fetched, as a Runnable the
 * screen can post; no track-info field is changed.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.widget.Toast;

final class Audio332476_UnableToGetTrackInfoRunnable implements Runnable {
	
	/**
	 * @param activity the {@link Audio332476}
	 */
	Audio332476_UnableToGetTrackInfoRunnable(Audio332476 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 before the failure toast is shown.
		this.activity.removeDialog(3);
		// The activity serves as the Context for the toast.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * the outer class {@link Audio332476}
	 */
	final Audio332476 activity;
}
