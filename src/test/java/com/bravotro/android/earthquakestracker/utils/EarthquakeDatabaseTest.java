/*
 * Checks that EarthquakeDatabase turns the quakes held in EqMessagingService.overlays into chart
 * bins, by day when EarthquakeChartFragment.groupBy is 0 and by ISO week when it is 1. The test
 * fills the shared static list, calls refreshBins, then reads magnitude and energy bins from the
 * same database under each grouping, so refreshBins must run after the list is set and before any
 * bins are read.
 */
package com.bravotro.android.earthquakestracker.utils;

import static org.junit.Assert.assertEquals;

import com.bravotro.android.earthquakestracker.EarthquakeChartFragment;
import com.bravotro.android.earthquakestracker.EqDataStruct;
import com.bravotro.android.earthquakestracker.EqMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EarthquakeDatabaseTest {

    /**
     * Builds an overlay for one quake whose time is read as UTC, so the day a quake falls on never
     * depends on the zone of the machine running the test; "2024-03-01 23:59" stays on 1 March.
     */
    public static MyOverlay quake(long id, String utc, double mag) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        EqDataStruct d = new EqDataStruct();
        d.id = id;
        d.mag = mag;
        d.time = f.parse(utc);
        return new MyOverlay(d);
    }

    @Test
    public void binsCountTheListedQuakesPerPeriod() throws Exception {
        // The quakes are added newest first, so the assertions below also show that bins come out
        // in date order whatever the list order.
        List<MyOverlay> list = new ArrayList<>();
        list.add(quake(4, "2024-03-03 10:00", 5.2));
        list.add(quake(3, "2024-03-01 23:59", 2.5));
        list.add(quake(2, "2024-03-01 00:00", 3.1));
        list.add(quake(1, "2024-03-01 12:00", 1.5));
        EqMessagingService.overlays = list;
        EarthquakeDatabase db = new EarthquakeDatabase(RuntimeEnvironment.getApplication());
        db.refreshBins();

        // groupBy is static and shared, so it is set before each read.
        EarthquakeChartFragment.groupBy = 0;
        List<MagnitudeBin> days = db.getMagnitudeBins();
        assertEquals(3, days.size()); // 1, 2 (empty) and 3 March
        assertEquals(1, days.get(0).day);
        // Of the quakes on 1 March, the 2.5 and the 3.1 fill count2 and count3 once each.
        assertEquals(1, days.get(0).count2);
        assertEquals(1, days.get(0).count3);
        // A day with no quakes still gets a bin, with every band count at zero.
        assertEquals(0, days.get(1).count2 + days.get(1).count3 + days.get(1).count5);
        assertEquals(1, days.get(2).count5);
        List<EnergyBin> energy = db.getEnergyBins();
        assertEquals(3, energy.get(0).count); // the M1.5 counts, in no band
        // total is the sum of the day's magnitudes: 2.5 + 3.1 + 1.5 = 7.1.
        assertEquals(7.1, energy.get(0).total, 1e-9);
        // The energy of 3 March comes from its single M5.2 quake as 10^(1.5 × 5.2 + 4.8) =
        // 10^12.6, rounded to a whole number.
        assertEquals(Math.round(Math.pow(10, 1.5 * 5.2 + 4.8)), energy.get(2).energy);

        // Friday 1 and Sunday 3 March 2024 are in ISO week 9, which starts on Monday 26 February
        EarthquakeChartFragment.groupBy = 1;
        List<EnergyBin> weeks = db.getEnergyBins();
        assertEquals(1, weeks.size());
        assertEquals(9, weeks.get(0).week);
        assertEquals(26, weeks.get(0).day);
        // All four quakes, from 1 and 3 March, fall in that one week.
        assertEquals(4, weeks.get(0).count);
        db.close();
    }
}
