/*
 * Draws quakes through MyOverlay.addMarkerToMapMU onto a FakeGoogleMap and reads back the recorded
 * markers, icons, anchors and circles. Setup builds the map and a MarkerManager with its
 * collection, then sets every AppConfig value the drawing reads. Selection goes either to the
 * marker's own info window or, when focus is off, to the maps screen's loadingText.
 * hideInfoSelected undoes the selected look.
 */
package com.bravotro.android.earthquakestracker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.bravotro.android.earthquakestracker.DrawableIds;
import com.bravotro.android.earthquakestracker.EqDataStruct;
import com.bravotro.android.earthquakestracker.EqMapsActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.collections.MarkerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import playservices.maps.FakeGoogleMap;

@RunWith(RobolectricTestRunner.class)
public class MyOverlayMapTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private GoogleMap map;
    private MarkerManager markers;

    @Before
    public void setUp() {
        map = FakeGoogleMap.newMap(ctx);
        markers = new MarkerManager(map);
        // The named collection is registered before any quake is added through this manager.
        markers.newCollection("MARKER_COLLECTION_EQS");
        // AppConfig is static, and these tests change markerStyleName and isFocusable, so every
        // setting is set again before each test.
        AppConfig.markerStyleName = "markerClassic";
        AppConfig.mapTypeName = "satellite";
        AppConfig.circleMinMagnitude = 5;
        AppConfig.fadePerMinute = 0f;
        AppConfig.isElevationShown = true;
        AppConfig.isFocusable = true;
        AppConfig.isAutoRefresh = true;
        AppConfig.unitSystem = "metric";
    }

    /**
     * Every quake sits at the same place, 33 km deep and ten minutes old; only its magnitude
     * varies.
     */
    private MyOverlay quake(double mag) {
        EqDataStruct eq = new EqDataStruct();
        eq.mag = mag;
        eq.magtype = "mb";
        eq.flynn_region = "Fiji Islands";
        eq.lat = -18.2;
        eq.lon = 178.4;
        eq.depth = 33;
        eq.time = new Date(System.currentTimeMillis() - 600000L);
        return new MyOverlay(eq);
    }

    @Test
    public void markerIconFollowsMagnitudeAndStyle() {
        // A null activity is accepted when only the map and marker manager are needed.
        quake(4.2).addMarkerToMapMU(ctx, map, null, markers);
        AppConfig.markerStyleName = "markerDot";
        quake(7.3).addMarkerToMapMU(ctx, map, null, markers);

        // Markers are read back in the order they were added: the classic 4.2 quake first, the
        // dot-style 7.3 quake second.
        Marker pin = FakeGoogleMap.of(map).markers().get(0), dot = FakeGoogleMap.of(map).markers().get(1);
        assertEquals("resource:" + DrawableIds.markerPinLow, FakeGoogleMap.get(pin, "Icon"));
        // A pin is anchored at its bottom edge (AnchorV 1) so its tip marks the place, while a dot
        // is centred on it (0.5).
        assertEquals(1f, FakeGoogleMap.get(pin, "AnchorV"));
        assertEquals("resource:" + DrawableIds.markerDotHigh, FakeGoogleMap.get(dot, "Icon"));
        assertEquals(0.5f, FakeGoogleMap.get(dot, "AnchorV"));
        // only the quake at or above the circle magnitude is ringed, red on a satellite map
        Circle ring = FakeGoogleMap.of(map).circles().get(0);
        assertEquals(1, FakeGoogleMap.of(map).circles().size());
        assertEquals(Color.parseColor("#ef5350"), ring.getStrokeColor());
        // The radius grows exponentially with magnitude: exp(7.3 / 0.999) is about 1491, and times
        // 1000 that gives about 1.49 million, cut to a whole number before comparing.
        assertEquals((long) (Math.exp(7.3 / 0.999) * 1000.0), ring.getRadius(), 0);
    }

    @Test
    public void selectedQuakeShowsItsDetails() {
        MyOverlay overlay = quake(5.6);
        overlay.addMarkerToMapMU(ctx, map, null, markers);
        // Selecting brings up the info window because isFocusable is true in setUp.
        overlay.showInfoSelected(ctx, map);

        Marker marker = FakeGoogleMap.of(map).markers().get(0);
        // The title joins the magnitude, the magnitude type and the region as "5.6 mb-Fiji
        // Islands"; 5.6 picks the medium pin, shown in its selected variant.
        assertEquals("5.6 mb-Fiji Islands", marker.getTitle());
        assertTrue(marker.isInfoWindowShown());
        assertEquals("resource:" + DrawableIds.markerPinMediumSelected, FakeGoogleMap.get(marker, "Icon"));
        assertTrue(marker.getSnippet(), marker.getSnippet().contains("33.0 km</b>"));
        // With metric units the depth reads 33.0 km, and the negative latitude -18.2 is written as
        // 18.20° S.
        assertTrue(marker.getSnippet().contains("18.20° S"));

        overlay.hideInfoSelected();
        assertFalse(marker.isInfoWindowShown());
        // hideInfoSelected closes the window and returns the icon to the unselected medium pin.
        assertEquals("resource:" + DrawableIds.markerPinMedium, FakeGoogleMap.get(marker, "Icon"));
    }

    @Test
    public void withoutFocusTheSelectionGoesToTheLoadingText() {
        AppConfig.isFocusable = false;
        // The activity is created with new and never started; only its loadingText field is
        // filled.
        EqMapsActivity mapsActivity = new EqMapsActivity();
        mapsActivity.loadingText = new TextView(ctx);
        MyOverlay overlay = quake(3.1);
        overlay.addMarkerToMapMU(ctx, map, mapsActivity, markers);
        overlay.showInfoSelected(ctx, map);

        // With focus off, the marker's info window stays closed and the title text appears on the
        // loadingText view instead.
        assertFalse(FakeGoogleMap.of(map).markers().get(0).isInfoWindowShown());
        assertEquals(View.VISIBLE, mapsActivity.loadingText.getVisibility());
        assertTrue(mapsActivity.loadingText.getText().toString().startsWith("3.1 mb-Fiji Islands"));
    }
}
