/*
 * Polls a condition every 10 ms for up to 20 seconds, idling the main looper between checks so
 * that what other threads post there gets delivered; a timeout fails the test.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for work on other threads, letting the main looper deliver what they post. */
final class Await {
    private Await() {
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("no answer in time", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
