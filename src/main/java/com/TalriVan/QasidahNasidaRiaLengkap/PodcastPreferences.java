/*
 * Answers which player type a screen should use; getPlayerType ignores its context and always
 * returns STREAM.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.content.Context;

/**
 * Playback preferences of the screens. Nothing writes a player-type preference, so every screen
 * streams.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
