/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio332475 owner;

	UnableToGetTrackInfoRunnable(Audio332475 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
