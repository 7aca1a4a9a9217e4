package com.TalriVan.QasidahNasidaRiaLengkap;

import android.widget.Toast;

final class Audio332472$19
	implements Runnable
{

	Audio332472$19(Audio332472 this$0)
	{
		owner = this$0;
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
