package com.TalriVan.QasidahNasidaRiaLengkap;

import android.widget.Toast;

final class Audio332469$19 implements Runnable {
    final Audio332469 this$0;

    Audio332469$19(Audio332469 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is closed first, then a long toast reports the failure.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
