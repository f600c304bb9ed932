/*
 * Drives GPSTracker against Robolectric's shadow LocationManager, using only the network provider.
 * requestLocation(false) hands the provider's last known fix straight to the callback set with
 * setLocationCallback. It also leaves the tracker registered, so later fixes reach the same
 * callback until stopLocationUpdates. The tests cover a granted coarse permission, a disabled
 * provider, and a missing permission, where the callback gets null instead of a fix.
 */
package com.bravotro.android.earthquakestracker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPSTrackerTest {

    /**
     * Network-provider fix stamped with the current time; the tests only vary its coordinates.
     */
    private static Location at(double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void coarseFixReachesTheCallbackThenUpdatesFollow() {
        Application app = RuntimeEnvironment.getApplication();
        // Only coarse permission is granted. Each Robolectric test gets a fresh application, so
        // this grant does not carry into the other tests.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(40.4, -3.7));

        List<Location> fixes = new ArrayList<>();
        GPSTracker tracker = new GPSTracker(app);
        tracker.setLocationCallback(fixes::add);
        // The first fix arrives synchronously inside requestLocation, so fixes.get(0) can be read
        // right after it without running the looper.
        assertTrue(tracker.requestLocation(false));
        assertEquals(40.4, fixes.get(0).getLatitude(), 1e-9);

        // the tracker is registered for network updates; a later fix is passed on
        Location later = at(41.0, 2.2);
        // Stamped a minute after the first fix so it is strictly newer.
        later.setTime(later.getTime() + 60_000);
        shadowOf(manager).simulateLocation(later);
        // Simulated updates reach the listener through the main looper, which must be idled before
        // the callback list changes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2.2, fixes.get(fixes.size() - 1).getLongitude(), 1e-9);

        tracker.stopLocationUpdates();
        int count = fixes.size();
        shadowOf(manager).simulateLocation(at(42.0, 3.0));
        shadowOf(Looper.getMainLooper()).idle();
        // After stopLocationUpdates the tracker is no longer registered, so the list keeps its
        // size.
        assertEquals(count, fixes.size());
    }

    @Test
    public void noFixWhileTheNetworkProviderIsOff() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        List<Location> fixes = new ArrayList<>();
        GPSTracker tracker = new GPSTracker(app);
        tracker.setLocationCallback(fixes::add);
        // With the provider off, requestLocation returns false and never calls the callback.
        assertFalse(tracker.requestLocation(false));
        assertTrue(fixes.isEmpty());
    }

    @Test
    public void withoutPermissionTheFixIsNull() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(1, 1));

        List<Location> fixes = new ArrayList<>();
        GPSTracker tracker = new GPSTracker(app);
        tracker.setLocationCallback(fixes::add);
        // Without the permission, requestLocation still returns true, and the callback receives
        // null in place of the last known fix set at 1, 1.
        assertTrue(tracker.requestLocation(false));
        assertNull(fixes.get(0));
    }
}
