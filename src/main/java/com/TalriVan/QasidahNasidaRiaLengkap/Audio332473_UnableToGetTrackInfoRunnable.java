package com.TalriVan.QasidahNasidaRiaLengkap;

import android.widget.Toast;

final class Audio332473$19 implements Runnable {
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio332473$19(final Audio332473 audio) {
        this$0 = audio;
    }

    final Audio332473 this$0;
}
