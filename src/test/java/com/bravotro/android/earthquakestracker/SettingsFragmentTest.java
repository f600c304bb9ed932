/*
 * Adds SettingsFragment to a plain AppCompat activity and checks its panel. Four buttons each
 * start a settings screen for a result, and another button shows a dialog summarising both alerts.
 * A location-picker dialog with a map edits, validates and saves the user's position and radius.
 * The map classes are replaced by the shadows in @Config, so getMapAsync hands over a GoogleMap
 * that FakeGoogleMap can tap and inspect. Each test builds a new host and reads back the default
 * shared preferences the panel writes; showPanel must run before any panel lookup, and openPicker
 * before any picker check.
 */
package com.bravotro.android.earthquakestracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravotro.android.earthquakestracker.utils.SettingsAlerts;
import com.bravotro.android.earthquakestracker.utils.SettingsGeneral;
import com.bravotro.android.earthquakestracker.utils.SettingsNotification;
import com.bravotro.android.earthquakestracker.utils.SettingsVoice;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import playservices.maps.FakeGoogleMap;
import playservices.maps.ShadowMapView;
import playservices.maps.ShadowMapsInitializer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMapView.class, ShadowMapsInitializer.class})
public class SettingsFragmentTest {
    /** Stands in for the main screen that shows the settings panel. */
    public static class Host extends AppCompatActivity {
    }

    private Host host;
    private View panel;
    private SharedPreferences prefs;

    @Before
    public void open() {
        host = Robolectric.buildActivity(Host.class).setup().get();
        // The same preferences file the panel stores into, read back by the assertions.
        prefs = PreferenceManager.getDefaultSharedPreferences(host);
    }

    private void showPanel() {
        // android.R.id.content is the activity's own content frame, so no layout is needed;
        // commitNow makes the views exist on return.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment()).commitNow();
        // The root view is kept, so later lookups search the whole window hierarchy and not just
        // the fragment.
        panel = host.findViewById(ResourceIds.generalSettingsButton).getRootView();
    }

    @Test
    public void buttonsOpenTheFourSettingsScreens() {
        showPanel();
        int[] buttons = {ResourceIds.generalSettingsButton, ResourceIds.notificationSettingsButton,
                ResourceIds.alertsSettingsButton, ResourceIds.voiceSettingsButton};
        Class<?>[] screens = {SettingsGeneral.class, SettingsNotification.class, SettingsAlerts.class, SettingsVoice.class};
        for (int i = 0; i < buttons.length; i++) {
            panel.findViewById(buttons[i]).performClick();
            // Every button must start its screen for a result, always with request code 11.
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
            assertEquals(11, started.requestCode);
            // Each screen is then built from the started intent to confirm it shows exactly one
            // fragment; asSubclass throws if the class is not an Activity.
            android.app.Activity screen = Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), started.intent).setup().get();
            screen.getFragmentManager().executePendingTransactions();
            assertEquals(1, screen.getFragmentManager().getFragments().size());
        }
        // The expected summary is what a fresh install's preferences give: nearby M3.0 and
        // world-wide M5.5, both on and with no depth limit.
        panel.findViewById(ResourceIds.alertDialogButton).performClick();
        TextView summary = dialog().findViewById(android.R.id.message);
        assertEquals("Nearby alert (on): magnitude 3.0 and depth None\n\n"
                + "World-wide alert (on): magnitude 5.5 and depth None", summary.getText().toString());
    }

    /** Opens the location picker and returns its map once ready. */
    private GoogleMap openPicker() {
        panel.findViewById(ResourceIds.locationButton).performClick();
        // Runs the work the click posted, showing the dialog and its map, before the map is
        // requested.
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array lets the lambda hand back the map it receives.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) dialog().findViewById(ResourceIds.resourceIdMapView)).getMapAsync(m -> map[0] = m);
        // The map callback runs on the looper, so map[0] stays null until this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private AlertDialog dialog() {
        // The latest AlertDialog shown; after openPicker this is the location picker.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void manualLocationAndRadiusAreSavedAndSummarised() {
        showPanel();
        GoogleMap map = openPicker();
        // With no location permission granted, the GPS box is disabled and the picker works only
        // from map taps.
        assertFalse("no permission: manual mode", ((android.widget.CheckBox) dialog().findViewById(ResourceIds.resourceIdGpsCheckBox)).isEnabled());
        // One tap places a single marker and a circle of the current radius: 350000 m is the 350
        // km default that the reset test also expects.
        FakeGoogleMap.of(map).clickMap(new LatLng(44.43, 26.1));
        assertEquals(1, FakeGoogleMap.of(map).markers().size());
        assertEquals(350000.0, FakeGoogleMap.of(map).circles().get(0).getRadius(), 1);

        // One press raises the radius by 25 km: 350 → 375.
        dialog().findViewById(ResourceIds.resourceIdIncreaseButton).performClick();
        EditText radius = dialog().findViewById(ResourceIds.resourceIdRadiusEdit);
        assertEquals("375", radius.getText().toString());
        // 12001 km passes the upper bound, so the field shows the error and Save is disabled;
        // setting 400 clears both.
        radius.setText("12001");
        assertEquals(host.getString(StringIds.radiusTooLargeError), radius.getError());
        assertFalse(dialog().findViewById(ResourceIds.resourceIdSaveButton).isEnabled());
        radius.setText("400");
        dialog().findViewById(ResourceIds.resourceIdSaveButton).performClick();
        // Runs the summary update posted after the save.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(44.43f, prefs.getFloat("myLat", 0), 0.001);
        assertEquals(26.1f, prefs.getFloat("myLon", 0), 0.001);
        // The radius is read under StringIds.keyCacheBytes and the mode under
        // StringIds.keyHeatmap: true here for a manual location, false in the GPS test.
        assertEquals("400", prefs.getString(host.getString(StringIds.keyCacheBytes), ""));
        assertTrue(prefs.getBoolean(host.getString(StringIds.keyHeatmap), false));
        // Coordinates are shown with two decimals and a hemisphere letter: 44.43 → "44.43° N",
        // 26.1 → "26.10° E".
        assertEquals("Location: Manual 44.43° N|26.10° E, Radius 400 km",
                ((TextView) panel.findViewById(ResourceIds.locationSummary)).getText().toString());
    }

    @Test
    public void resetWritesTheDefaultsAtOnceAndCancelKeepsTheRest() {
        // commit writes synchronously, so the panel already sees these values when it opens.
        prefs.edit().putFloat("myLat", 10f).putFloat("myLon", 20f).putString(host.getString(StringIds.radiusKey), "900").commit();
        showPanel();
        openPicker();
        // Reset must store the defaults immediately, latitude 0 and radius 350, before any save.
        dialog().findViewById(ResourceIds.resourceIdResetButton).performClick();
        assertEquals(0f, prefs.getFloat("myLat", -1), 0);
        assertEquals("350", prefs.getString(host.getString(StringIds.radiusKey), ""));
        // Cancel closes the dialog but does not undo what Reset already stored.
        dialog().findViewById(ResourceIds.resourceIdCancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog().isShowing());
        assertEquals("350", prefs.getString(host.getString(StringIds.radiusKey), ""));
    }

    @Test
    public void gpsModeTakesTheNetworkFix() {
        Application app = RuntimeEnvironment.getApplication();
        // Coarse permission plus an enabled network provider with a last known location make GPS
        // mode available as soon as the picker opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-33.45);
        fix.setLongitude(-70.66);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // The stored permission flag is set alongside the runtime grant.
        prefs.edit().putBoolean("IS_LOCATION_PERMISSION_GRANTED", true).commit();
        showPanel();
        GoogleMap map = openPicker();
        assertTrue(((android.widget.CheckBox) dialog().findViewById(ResourceIds.resourceIdGpsCheckBox)).isChecked());
        // The marker sits on the network location (-33.45) rather than on a tap.
        assertEquals(-33.45, FakeGoogleMap.of(map).markers().get(0).getPosition().latitude, 0.001);
        dialog().findViewById(ResourceIds.resourceIdSaveButton).performClick();
        assertEquals(-70.66f, prefs.getFloat("myLon", 0), 0.001);
        // The read defaults to true, so only a stored false passes.
        assertFalse("GPS mode", prefs.getBoolean(host.getString(StringIds.keyHeatmap), true));
    }
}
