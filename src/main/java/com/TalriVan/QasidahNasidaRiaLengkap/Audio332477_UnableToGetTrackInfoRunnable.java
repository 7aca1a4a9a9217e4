package com.TalriVan.QasidahNasidaRiaLengkap;

import android.widget.Toast;

final class Audio332477$19 implements Runnable {
	final Audio332477 this$0;

	Audio332477$19(
			final Audio332477 this$0
			) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast. No track info fields are changed.
		this.this$0.removeDialog(3);
		Toast.makeText(
				this.this$0, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG)
				.show();
	}
}
