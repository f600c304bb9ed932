/*
 * Robolectric tests of the screen that creates or edits one alert zone: adding a zone through the
 * list screen, editing one in place, the magnitude and depth limits, the rule that "or" needs a
 * depth, and the warning panels. Map work runs through the shadowed map classes and FakeGoogleMap,
 * driven by pickOnMap. Results are checked by reading the zones file back with
 * LoadZoneArrayFromSD.
 */
package com.bravotro.android.earthquakestracker.zones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravotro.android.earthquakestracker.R;
import com.bravotro.android.earthquakestracker.pro.ListZoneActivityPro;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import playservices.maps.FakeGoogleMap;
import playservices.maps.ShadowGoogleApiAvailability;
import playservices.maps.ShadowMapView;
import playservices.maps.ShadowMapsInitializer;

/**
 * The three shadows let the map view and the Play services checks run without Google's services,
 * so the map dialog can open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMapView.class, ShadowMapsInitializer.class, ShadowGoogleApiAvailability.class})
public class DefineZonesActivityTest {

    // AppConfig and the zones array are static and outlive a test, so each value is reset here.
    // The numbers appear in the screen's messages: defaultMagnitude 2.0 is the floor in the server
    // warning, and alertThreshold 3.0 is the world-wide message magnitude.
    @Before
    public void setUp() {
        AppConfig.unitSystem = "metric";
        AppConfig.isCalibrated = false;
        AppConfig.defaultMagnitude = 2.0;
        AppConfig.maxRadius = 3.0;
        AppConfig.alertThreshold = 3.0;
        AppConfig.maxMagnitude = 4.0;
        AppConfig.userLatitude = 0;
        AppConfig.userLongitude = 0;
        ListZoneActivity.myZonesArray = new ArrayList<>();
        ListZoneActivity.SaveZonesArrayToSD(RuntimeEnvironment.getApplication());
    }

    // Key -1 opens an empty form for a new zone. Any other value is the index of the zone to edit,
    // as the list screen sends it. Idling the main looper runs the work the activity posted during
    // setup before the test looks at its views.
    private static DefineZonesActivity open(int key) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DefineZonesActivity.class).putExtra("key", key);
        DefineZonesActivity a = Robolectric.buildActivity(DefineZonesActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Opens the map dialog, taps the centre, types the radius and confirms; returns the dialog. */
    private static Dialog pickOnMap(DefineZonesActivity a, LatLng centre, String radius) {
        a.findViewById(R.id.showMapButton).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Idled before tapping so that the map is ready and a.mGoogleMap is set for
        // FakeGoogleMap.of.
        shadowOf(Looper.getMainLooper()).idle();
        // A null centre or radius leaves the dialog's current value, so a reopened dialog can be
        // confirmed unchanged.
        if (centre != null) FakeGoogleMap.of(a.mGoogleMap).clickMap(centre);
        if (radius != null) ((EditText) d.findViewById(R.id.etRadius)).setText(radius);
        return d;
    }

    @Test
    public void addedZoneIsSavedAndShownBackInTheList() {
        // Started from the list screen's add button, so the test uses the exact intent the list
        // sends and can later hand the result back to it.
        ListZoneActivityPro list = Robolectric.buildActivity(ListZoneActivityPro.class).setup().get();
        list.findViewById(R.id.addZoneButton).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        DefineZonesActivity a = Robolectric.buildActivity(DefineZonesActivity.class, add).setup().get();

        type(a, R.id.etZoneName, "Tokyo");
        type(a, R.id.etMessageMinMag, "2.5");
        assertEquals("2.5", ((EditText) a.findViewById(R.id.etVoiceMinMag)).getText().toString());
        type(a, R.id.etZoneAlertMinMag, "5.0");
        type(a, R.id.etZoneAlertDeeperThan, "70.5"); // the check takes a decimal depth; the zone keeps whole km
        ((CheckBox) a.findViewById(R.id.checkBoxZoneBypassQuietHours)).setChecked(true);
        // Save stays disabled until a centre and a radius have been chosen on the map.
        assertFalse(a.findViewById(R.id.saveButton).isEnabled());
        pickOnMap(a, new LatLng(35.5, 139.5), "120").findViewById(R.id.dialogButton).performClick();
        assertEquals("120 km", ((TextView) a.findViewById(R.id.tvDefineZoneRadius)).getText().toString());
        assertTrue(a.findViewById(R.id.saveButton).isEnabled());

        a.findViewById(R.id.saveButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Read from the file rather than from the static array, so the assertions prove the zone
        // was written.
        ZoneStructv2 z = ListZoneActivity.LoadZoneArrayFromSD(a).get(0);
        assertEquals("Tokyo", z.zoneName);
        assertEquals(35.5, z.zoneCenterLat, 1e-4);
        assertEquals(120, z.zoneRadius);
        assertEquals(5.0, z.minMagAlert, 0);
        assertEquals(70, z.zoneDepth);
        // The spinner was never touched, so the default "and" is stored. A new zone is also saved
        // as active.
        assertEquals("and", z.zoneAndOr);
        assertTrue(z.bypassQuietHours && z.isActive);

        // Robolectric does not deliver activity results by itself, so the result is passed to the
        // list by hand. The list then reloads, shows one row and shows the toast.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        assertEquals(1, ((ListView) list.findViewById(R.id.zonesListView)).getAdapter().getCount());
        assertEquals("Zone saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editedZoneKeepsItsPlaceAndMapShowsTheOtherZones() {
        // Mine is added first, so open(0) edits it while Other stays at index 1.
        ZoneStructv2 other = ListZoneActivityTest.zone("Other", 2.5);
        ZoneStructv2 mine = ListZoneActivityTest.zone("Mine", 2.5);
        mine.zoneDepth = 300;
        mine.zoneAndOr = "or";
        ListZoneActivity.myZonesArray.add(mine);
        ListZoneActivity.myZonesArray.add(other);
        DefineZonesActivity a = open(0);
        assertEquals("300", ((EditText) a.findViewById(R.id.etZoneAlertDeeperThan)).getText().toString());
        assertEquals("or", ((Spinner) a.findViewById(R.id.spinnerZoneAlertAndOr)).getSelectedItem());

        Dialog d = pickOnMap(a, null, null);
        FakeGoogleMap map = FakeGoogleMap.of(a.mGoogleMap);
        // At first only the edited zone's circle is drawn. Checking the box adds the other zone's
        // circle, giving 2.
        assertEquals(1, map.circles().size());
        ((CheckBox) d.findViewById(R.id.checkBoxShowAllMyZones)).setChecked(true);
        assertEquals(2, map.circles().size());
        d.findViewById(R.id.dialogButton).performClick();
        pickOnMap(a, new LatLng(10, 20), null).findViewById(R.id.dialogButton).performClick();
        pickOnMap(a, null, null).findViewById(R.id.dialogButton).performClick(); // opened again: the new centre stays

        type(a, R.id.etZoneName, "Renamed");
        a.findViewById(R.id.saveButton).performClick();
        List<ZoneStructv2> stored = ListZoneActivity.LoadZoneArrayFromSD(a);
        assertEquals("Renamed", stored.get(0).zoneName);
        assertEquals(10, stored.get(0).zoneCenterLat, 1e-4);
        assertEquals(300, stored.get(0).zoneDepth);
        // Saving an edit replaces the zone at its own index, so the order of the list is
        // unchanged.
        assertEquals("Other", stored.get(1).zoneName);
    }

    @Test
    public void magnitudeAndDepthLimits() {
        DefineZonesActivity a = open(-1);
        EditText message = a.findViewById(R.id.etMessageMinMag);
        type(a, R.id.etMessageMinMag, "0");
        assertEquals("standstill", message.getError().toString());
        // 35.1 is above the maximum of 35, and while the message magnitude is invalid the sound
        // field stays disabled. Exactly 35 clears the error and enables the field.
        type(a, R.id.etMessageMinMag, "35.1");
        assertEquals("Magnitude must be 35 or less", message.getError().toString());
        assertFalse(a.findViewById(R.id.etSoundMinMag).isEnabled());
        type(a, R.id.etMessageMinMag, "35");
        assertNull(message.getError());
        assertTrue(a.findViewById(R.id.etSoundMinMag).isEnabled());

        // With the message magnitude at 3, a sound magnitude of 2.8 is lower and gets an error.
        type(a, R.id.etMessageMinMag, "3");
        type(a, R.id.etSoundMinMag, "2.8");
        assertEquals("Should not be lower than message magnitude!",
                ((EditText) a.findViewById(R.id.etSoundMinMag)).getError().toString());

        EditText depth = a.findViewById(R.id.etZoneAlertDeeperThan);
        type(a, R.id.etZoneAlertDeeperThan, "901");
        assertEquals("Depth must be 900 or less", depth.getError().toString());
        type(a, R.id.etZoneAlertDeeperThan, "900");
        assertNull(depth.getError());
    }

    @Test
    public void orNeedsADepth() {
        DefineZonesActivity a = open(-1);
        type(a, R.id.etMessageMinMag, "2.5");
        Spinner andOr = a.findViewById(R.id.spinnerZoneAlertAndOr);
        // Index 1 is "or". Choosing it while the depth field is empty brings up a dialog and sets
        // the error text under the magnitude field.
        andOr.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enter a depth before choosing \"or\".",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        assertEquals("A depth is required with \"or\"",
                ((TextView) a.findViewById(R.id.tvDefZoneMinMagAlertError)).getText().toString());
        // Confirming the dialog puts the spinner back to "and", since "or" without a depth is not
        // kept.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("and", andOr.getSelectedItem());
    }

    @Test
    public void errorAndWarningPanels() {
        DefineZonesActivity a = open(-1);
        View panel = a.findViewById(R.id.layoutDefZoneMinMagMessageError);
        TextView text = a.findViewById(R.id.tvDefZoneMinMagMessageError);
        assertEquals(View.GONE, panel.getVisibility());
        // 1.5 is below defaultMagnitude 2.0, and 3.5 reaches alertThreshold 3.0, so each shows its
        // own warning. 2.5 lies between them and hides the panel.
        type(a, R.id.etMessageMinMag, "1.5");
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("The server sends no quakes below magnitude 2.0: lower values never arrive.", text.getText().toString());
        type(a, R.id.etMessageMinMag, "3.5");
        assertTrue(text.getText().toString().startsWith("Magnitude 3.5 is at or above the world-wide message magnitude 3.0."));
        type(a, R.id.etMessageMinMag, "2.5");
        assertEquals(View.GONE, panel.getVisibility());

        // southLimit is narrowed only while 2.6 is typed and is restored right after, yet the
        // coordinate panel stays shown. The panel is updated when the text changes, not when the
        // limit changes.
        AppConfig.southLimit = -10;
        type(a, R.id.etMessageMinMag, "2.6");
        AppConfig.southLimit = -89.9;
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutDefZoneCoordError).getVisibility());
        assertEquals("Server-side filters may hide quakes of this zone: the area is limited.",
                ((TextView) a.findViewById(R.id.tvDefZoneCoordError)).getText().toString());
    }
}
