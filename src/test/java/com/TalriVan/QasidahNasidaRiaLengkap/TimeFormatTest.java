/*
 * Checks TimeFormat.format on milliseconds: negative values and values under a second give 0:00,
 * seconds take two digits, and hours appear from 3600000 on.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void formatsMinutesSecondsAndHours() {
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:15", TimeFormat.format(75000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }
}
