/*
 * Repeats a caller's Runnable on the main thread every 500 ms: one Handler reposts a single loop
 * Runnable, and start and stop both clear any pending post first.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed interval until stopped. The screens use it to blink
 * the current time label.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * The loop reposts itself only after the tick has run, so ticks are 500 ms apart plus the time
     * the tick takes.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking, or starts again from now when already running. */
    public void start() {
        // Removing first keeps at most one loop pending, so calling start twice restarts the
        // interval instead of doubling the tick rate.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    /** Stops ticking. The views are left as the last tick left them. */
    public void stop() {
        handler.removeCallbacks(loop);
    }
}
