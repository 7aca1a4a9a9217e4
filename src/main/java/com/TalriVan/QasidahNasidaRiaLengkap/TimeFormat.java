/*
 * Turns milliseconds into clock text, dropping fractions of a second.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour up. Negative values, such as the -1 of a service without
     * a position, give "0:00".
     */
    public static String format(int millis) {
        // Division truncates, so 3725000 ms is 3725 s and gives "1:02:05", while 59999 ms gives
        // "0:59".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
