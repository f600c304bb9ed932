/*
 * Checks the helpers behind a quake's displayed values: distance from the user's stored position
 * in metric or imperial units, number formatting, UTC time formatting, and the moon phase picture
 * and label for a date. AppConfig is static, so restore resets the units and the user's position,
 * both before use and after each test.
 */
package com.bravotro.android.earthquakestracker.utils;

import static org.junit.Assert.assertEquals;

import com.bravotro.android.earthquakestracker.EqDataStruct;
import com.bravotro.android.earthquakestracker.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import moon.MoonSample;

/** The values a quake row and its details show: units, UTC time, moon phase. */
@RunWith(RobolectricTestRunner.class)
public class QuakeTextTest {

    @After
    public void restore() {
        AppConfig.unitSystem = "metric";
        AppConfig.userLatitude = 0f;
        AppConfig.userLongitude = 0f;
    }

    @Test
    public void distanceAndDepthFollowTheChosenUnits() {
        EqDataStruct quake = new EqDataStruct();
        quake.lat = 0;
        quake.lon = 1;
        // Called first so the user stands at 0, 0 with metric units, whatever ran before.
        restore();
        // One degree of longitude along the equator is about 111 km, or 69 miles once imperial is
        // chosen.
        assertEquals(111, EqUtils.getDistance(quake));
        AppConfig.unitSystem = "imperial";
        assertEquals(69, EqUtils.getDistance(quake));
        AppConfig.userLongitude = 1f;
        // With the user moved to the quake's own longitude, the distance is zero.
        assertEquals(0, EqUtils.getDistance(quake));
        // 10 × 0.62137 = 6.2137, which rounds to 6.2 at one decimal; formatNumber drops a zero
        // fraction, so 10.0 prints as 10.
        assertEquals("6.2", EqUtils.formatNumber(EqUtils.round(10 * .62137, 1)));
        assertEquals("10", EqUtils.formatNumber(10.0));
    }

    @Test
    public void timeIsWrittenInUtcWithTheChosenPattern() {
        // The epoch instant prints as midnight on 1 January 1970 because the formatter works in
        // UTC, not in the machine's zone.
        assertEquals("01-01-1970 00:00:00", DateFormatter.format(new Date(0), "dd-MM-yyyy HH:mm:ss"));
    }

    @Test
    public void moonPhaseOfKnownDates() {
        // Full moon 2024-04-23 23:49 UTC, new moon 2024-04-08 18:21 UTC
        MoonSample full = EqUtils.getMoonPhase(RuntimeEnvironment.getApplication(), new Date(1713916140000L), true, "24");
        assertEquals(R.drawable.moon_phase_4, full.imageRes);
        assertEquals("Full Moon", full.label);
        // Only the new moon's picture is checked, not its label.
        MoonSample fresh = EqUtils.getMoonPhase(RuntimeEnvironment.getApplication(), new Date(1712600460000L), false, "24");
        assertEquals(R.drawable.moon_phase_0, fresh.imageRes);
    }
}
