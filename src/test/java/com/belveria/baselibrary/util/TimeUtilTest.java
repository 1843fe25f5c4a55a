/*
 * Checks the date helpers' conversions between UTC strings and local time with the default zone
 * and locale pinned for the test. A fixed zone and locale make every expected value exact. They
 * are set before the test and put back after it.
 */
package com.belveria.baselibrary.util;

import static org.junit.Assert.assertEquals;

import com.dalnero.cube.utility.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.TimeZone;

/** The server's UTC times as the tracker screens show them, in the phone's own zone. */
@RunWith(RobolectricTestRunner.class)
public class TimeUtilTest {

    private TimeZone zone;
    private Locale locale;

    @Before
    public void berlinPhone() {
        // These defaults are JVM-wide, so they are saved for restore.
        zone = TimeZone.getDefault();
        locale = Locale.getDefault();
        // A fixed offset with no daylight saving shifts every value by exactly one hour, which is
        // why the offset check expects 3600 s.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
        Locale.setDefault(Locale.US);
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    @Test
    public void serverTimesConvertBetweenUtcAndThePhonesZone() {
        assertEquals("the day turns in the phone's zone", "2021-02-22", TimeUtil.gmtToLocalTime2("2021-02-21T23:00:21.000Z"));
        // Unparsable input yields an empty string rather than an exception.
        assertEquals("", TimeUtil.gmtToLocalTime2("not a time"));
        assertEquals("2024-04-30T23:00:00.000Z", TimeUtil.localToGMTTime("2024-05-01 00:00:00"));
        assertEquals("2024-05-01 09:30:00", TimeUtil.gmtToLocalTimeHHMM("2024-05-01 08:30:00"));
        assertEquals("May 01", TimeUtil.dateToMonthAndDay("2024-05-01"));
        // 2 h 30 min is 9,000,000 ms.
        assertEquals(9_000_000L, TimeUtil.dateToSecondsHHMM("02:30"));
        assertEquals(60_000L, DateUtil.UTC2DataMS("1970-01-01T00:01:00.000Z"));
        assertEquals(0L, DateUtil.UTC2DataMS(""));
        assertEquals(3600, com.belveria.baselibrary.util.DateUtil.getCurrentTimeZoneSecOffset());
    }
}
