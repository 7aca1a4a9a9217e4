/*
 * Reports to the user of an Audio332477 screen that track info could not be fetched, packaged as a
 * Runnable the screen can post.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.widget.Toast;

final class Audio332477_UnableToGetTrackInfoRunnable implements Runnable {
	final Audio332477 activity;

	Audio332477_UnableToGetTrackInfoRunnable(
			final Audio332477 activity
			) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast. No track info fields are changed.
		this.activity.removeDialog(3);
		Toast.makeText(
				this.activity, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG)
				.show();
	}
}
