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
		owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio332472 owner;
}
