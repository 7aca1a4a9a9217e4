/*
 * Ends a track info request that produced nothing: the progress dialog is removed and a long toast
 * reports the failure.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.widget.Toast;

final class Audio332472_UnableToGetTrackInfoRunnable
	implements Runnable
{

	Audio332472_UnableToGetTrackInfoRunnable(Audio332472 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio332472.TRACK_INFO_PROGRESS_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio332472 owner;
}
