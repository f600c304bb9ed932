package com.bravotro.android.earthquakestracker.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The quiet hours that silence push alerts (EqMessagingService): EqUtils.isQuietTime. */
public class QuietHoursTest {
    private static final long HOUR = 3600000L;

    @After
    public void restore() {
        AppConfig.isSyncing = false;
        AppConfig.lastSyncTime = 0L;
        AppConfig.lastFetchTime = 0L;
    }

    private static boolean quiet(boolean on, long startFromNow, long endFromNow) {
        long now = System.currentTimeMillis();
        AppConfig.isSyncing = on;
        AppConfig.lastSyncTime = now + startFromNow;
        AppConfig.lastFetchTime = now + endFromNow;
        return EqUtils.isQuietTime(null);
    }

    @Test
    public void quietBetweenStartAndEndTimeOfDayAcrossMidnight() {
        assertTrue(quiet(true, -HOUR, HOUR));
        assertFalse(quiet(true, HOUR, 2 * HOUR));
        // the start later in the day than the end: the window runs over midnight
        assertTrue(quiet(true, -HOUR, -2 * HOUR));
        assertFalse(quiet(true, -2 * HOUR, -HOUR));
        // only the time of day counts, not the date the times were stored on
        assertTrue(quiet(true, -HOUR - 3 * 24 * HOUR, HOUR - 24 * HOUR));
        assertFalse(quiet(false, -HOUR, HOUR));
    }
}
