/*
 * Tests the map fragment against FakeGoogleMap, which records the markers, circles and polylines
 * the fragment draws, under a shadowed SupportMapFragment. setUp adds the fragment to a bare
 * activity, empties the overlay list and sets the AppConfig display settings that the tests rely
 * on. quake builds a MyOverlay at a given position and a given number of minutes before now. open
 * asks for the map with the fragment as its own callback, and await then idles the main looper
 * until fragment.map is set and the test's condition holds.
 */
package com.bravotro.android.earthquakestracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

import playservices.maps.FakeGoogleMap;
import playservices.maps.ShadowSupportMapFragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSupportMapFragment.class)
public class EqMapFragmentTest {
    private EqMapFragment fragment;
    /**
     * Taken once per test, so quake times are measured from one fixed instant.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new EqMapFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        EqMessagingService.overlays = new ArrayList<>();
        AppConfig.eventCount = 0;
        AppConfig.isPlatesOverlayShown = false;
        AppConfig.isNotified = true;
        AppConfig.isAutoRefresh = true;
        AppConfig.mapTypeName = "normal";
        AppConfig.markerStyleName = "markerDot";
        AppConfig.unitSystem = "metric";
    }

    private MyOverlay quake(double mag, double lat, double lon, long minutesAgo) {
        EqDataStruct eq = new EqDataStruct();
        eq.mag = mag;
        eq.magtype = "mw";
        eq.flynn_region = "Region " + lat;
        eq.lat = lat;
        eq.lon = lon;
        // Minutes are converted to milliseconds, at 60000 ms each.
        eq.time = new Date(now - minutesAgo * 60000L);
        return new MyOverlay(eq);
    }

    /** Opens the map as the main screen does and lets its background tasks finish. */
    private FakeGoogleMap open(BooleanSupplier done) throws InterruptedException {
        fragment.getMapAsync(fragment);
        return await(done);
    }

    private FakeGoogleMap await(BooleanSupplier done) throws InterruptedException {
        // The loop is capped at 250 rounds of 20 ms, about 5 s. fragment.map is checked first, so
        // the condition is never evaluated while the map is still null.
        for (int i = 0; i < 250 && (fragment.map == null || !done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The map is returned even on timeout, and the assertions that follow then fail.
        return FakeGoogleMap.of(fragment.map);
    }

    @Test
    public void antipodeMapShowsWaveArrivalTimes() throws Exception {
        EqMessagingService.overlays.add(quake(6.1, 10, 20, 30));
        EqMessagingService.overlays.add(quake(4.0, -12, -158, 5)); // near the antipode, 25 min later
        // The wait lasts until both quakes have their markers drawn.
        FakeGoogleMap map = open(() -> FakeGoogleMap.of(fragment.map).markers().size() == 2);

        Marker antipode = map.markers().get(0);
        assertEquals(new LatLng(-10, -159.9), antipode.getPosition());
        assertTrue(antipode.isInfoWindowShown());
        String times = antipode.getSnippet();
        assertTrue(times, times.contains("Direct wave: Passed"));
        assertTrue(times, times.contains("First Reflection waves: Ongoing"));
        assertTrue(times, times.contains("Region -12.0</b> @ 304 km"));
        assertTrue(times, times.contains("in Direct Wave time window - in 25 minutes"));
        // Circle radii in the maps API are in metres, so this circle is 3500 km across from centre
        // to edge.
        assertEquals(3500000, map.circles().get(0).getRadius(), 0);
        assertEquals(Color.RED, map.polylines().get(0).getColor());
        // the camera goes to the antipode, the whole globe in view
        assertEquals(new LatLng(-10, -160), fragment.map.getCameraPosition().target);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, fragment.map.getMapType());

        // tapping the info window opens its text in a dialog
        map.clickInfoWindow(antipode);
        TextView snippet = ShadowDialog.getLatestDialog().findViewById(ViewIds.infoSnippet);
        assertTrue(snippet.getText().toString().contains("First Reflection waves: Ongoing"));
    }

    @Test
    public void mapTypeAndPlatesFollowTheSettings() throws Exception {
        AppConfig.mapTypeName = "terrain";
        EqMessagingService.overlays.add(quake(3.0, 35, 139, 10));
        FakeGoogleMap map = open(() -> FakeGoogleMap.of(fragment.map).markers().size() == 1);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, fragment.map.getMapType());

        // the plates switch on: their KML boundaries come on the map, clickable
        AppConfig.isPlatesOverlayShown = true;
        // updateLoader re-reads the settings. The plate lines are loaded in the background, so
        // await waits until all five are present.
        fragment.updateLoader();
        await(() -> map.polylines().size() == 5);
        assertEquals(5, map.polylines().size());
        assertTrue(map.polylines().get(0).isClickable());

        AppConfig.isPlatesOverlayShown = false;
        fragment.updateLoader();
        // Removing the plates takes effect at once, with no wait.
        assertEquals(0, map.polylines().size());
    }
}
