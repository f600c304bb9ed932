/*
 * Robolectric tests of AlertManager against a fixed world built in setUp: static AppConfig values,
 * one zone and four quakes wrapped in MyOverlay. checkNewAlerts runs over that list.
 * AlertManager.alerts is then cleared so that a new manager reloads what the first one stored. The
 * dismiss calls are checked against each stored alert's isDismissed flag.
 */
package com.bravotro.android.earthquakestracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bravotro.android.earthquakestracker.utils.AlertStruct;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;
import com.bravotro.android.earthquakestracker.zones.ListZoneActivity;
import com.bravotro.android.earthquakestracker.zones.ZoneStructv2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The in-app alert bars: proximity, zone and world-wide alerts found in the list. */
@RunWith(RobolectricTestRunner.class)
public class AlertManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MyOverlay> overlays = new ArrayList<>();

    @Before
    public void setUp() {
        // Cleared so each test starts without alerts left in the static list by an earlier one.
        AlertManager.alerts = null;
        AppConfig.userLatitude = 41f;           // the user at 41N 14E, alerts within 350 km
        AppConfig.userLongitude = 14f;
        AppConfig.maxCacheBytes = 350000L;
        AppConfig.isGpsEnabled = true;           // proximity alerts from M3.0
        AppConfig.alertRadiusKm = 3.0;
        AppConfig.isNotificationEnabled = true;  // world-wide alerts from M5.5
        AppConfig.nearbyRadiusKm = 5.5;
        AppConfig.animationDuration = AppConfig.animationDelay = 1000;
        AppConfig.platformName = AppConfig.platformCode = "and";
        AppConfig.unitSystem = "metric";
        AppConfig.isDarkTheme = false;
        AppConfig.isNightMode = false;
        ZoneStructv2 zone = new ZoneStructv2();  // a zone around Tokyo, alerts from M4.0
        zone.zoneCenterLat = 35.7;
        zone.zoneCenterLon = 139.7;
        zone.zoneRadius = 100;
        zone.minMagAlert = 4.0;
        ListZoneActivity.myZonesArray = new ArrayList<>(List.of(zone));
        add(1, 3.5, 40.9, 14.2);   // near the user
        add(2, 4.2, 35.8, 139.6);  // in the zone
        add(3, 6.2, -20, -70);     // strong, far away
        add(4, 4.0, -20, -70);     // neither
    }

    @After
    public void tearDown() {
        // These statics outlive the test, so they are put back: the user location to 0,0, both
        // theme flags on and no zone array.
        AppConfig.userLatitude = AppConfig.userLongitude = 0f;
        AppConfig.isDarkTheme = AppConfig.isNightMode = true;
        ListZoneActivity.myZonesArray = null;
    }

    private void add(long id, double mag, double lat, double lon) {
        EqDataStruct q = new EqDataStruct();
        q.id = id;
        q.mag = mag;
        q.lat = lat;
        q.lon = lon;
        q.depth = 10;
        // Each quake is id minutes old: id 1 is one minute old, id 4 four minutes.
        q.time = new Date(System.currentTimeMillis() - id * 60000);
        overlays.add(new MyOverlay(q));
    }

    @Test
    public void findsProximityZoneAndWorldWideAlertsAndStoresThem() {
        AlertManager manager = new AlertManager(app);
        // One flag per overlay, in list order; all four come back true on the first pass.
        assertArrayEquals(new boolean[]{true, true, true, true}, manager.checkNewAlerts(true, overlays));
        assertEquals(2, manager.typeZeroCount);
        assertEquals(1, manager.typeOneCount);

        AlertManager.alerts = null;             // read back from alertsData.dat
        new AlertManager(app);
        // Three alerts come back from storage: the near, zone and strong quakes. The fourth
        // matches no rule and was never stored.
        assertEquals(3, AlertManager.alerts.size());
        // a second pass adds nothing new
        assertArrayEquals(new boolean[]{false, false, true, false}, new AlertManager(app).checkNewAlerts(true, overlays));
    }

    @Test
    public void alertsAreDismissedOneByOneByTypeOrAllAtOnce() {
        AlertManager manager = new AlertManager(app);
        manager.checkNewAlerts(true, overlays);
        // dismissId takes a quake id and dismissType an alert type; together they leave only quake
        // 1 undismissed.
        manager.dismissId(2);
        manager.dismissType(1);
        for (AlertStruct alert : AlertManager.alerts) {
            assertEquals(alert.eqDataStruct.id != 1, alert.isDismissed);
        }
        manager.checkNewAlerts(true, overlays);
        // Dismissed alerts no longer count: one type-zero alert and no type-one alert remain.
        assertEquals(1, manager.typeZeroCount);
        assertEquals(0, manager.typeOneCount);

        AppConfig.isNightMode = true;           // the one-shot "dismiss all"
        manager.checkNewAlerts(true, overlays);
        assertEquals(0, manager.typeZeroCount);
        // The flag is reset and written back to the preferences under nightKey, so the dismissal
        // runs only once.
        assertFalse(AppConfig.isNightMode);
        assertFalse(EqMainActivity.prefs.getBoolean(app.getString(R.string.nightKey), true));
        assertTrue(AlertManager.alerts.get(0).isDismissed);
    }
}
