package com.TalriVan.QasidahNasidaRiaLengkap;

import android.widget.Toast;

final class Audio332471$19 implements Runnable {

    final Audio332471 audio;

    Audio332471$19(Audio332471 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3, then shows a long toast (1 is Toast.LENGTH_LONG).
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
