/*
 * Robolectric tests of the zone list screen: the saved zones and summary panels, edit on tap and
 * delete on long press, the enable-all box, the server-side filter box and its reset, the help
 * dialog, the one-zone limit on add, and loading an unreadable or old-format zones file. Zones
 * reach the screen through the file: saveZones writes it, open builds the pro list screen that
 * loads it, and the checks read it back with LoadZoneArrayFromSD. setUp resets the static
 * AppConfig values and clears the static zones array and preferences, so no test sees another
 * test's state.
 */
package com.bravotro.android.earthquakestracker.zones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.bravotro.android.earthquakestracker.EqMainActivity;
import com.bravotro.android.earthquakestracker.R;
import com.bravotro.android.earthquakestracker.pro.ListZoneActivityPro;
import com.bravotro.android.earthquakestracker.utils.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListZoneActivityTest {
    private Application app;

    /** The list screen with the one-zone check answering "no". */
    public static class NoSubsListZones extends ListZoneActivity {
        @Override
        protected boolean checkIfSubs() { return false; }
    }

    /**
     * Shared with DefineZonesActivityTest. The message magnitude is copied to the sound and voice
     * magnitudes so all three match, and every zone gets the same centre and a radius of 100.
     */
    static ZoneStructv2 zone(String name, double message) {
        ZoneStructv2 z = new ZoneStructv2();
        z.zoneName = name;
        z.minMagMessage = z.minMagSound = z.minMagVoice = message;
        z.zoneCenterLat = 35.7;
        z.zoneCenterLon = 139.7;
        z.zoneRadius = 100;
        return z;
    }

    /**
     * Replaces the static array and writes it to the zones file, so a screen opened afterwards
     * loads these zones.
     */
    private void saveZones(ZoneStructv2... zones) {
        ListZoneActivity.myZonesArray = new ArrayList<>(java.util.Arrays.asList(zones));
        ListZoneActivity.SaveZonesArrayToSD(app);
    }

    private ListZoneActivityPro open() {
        return Robolectric.buildActivity(ListZoneActivityPro.class).setup().get();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppConfig.isCalibrated = false;
        AppConfig.defaultMagnitude = 2.0;
        AppConfig.maxRadius = 3.0;
        AppConfig.alertThreshold = 3.0;
        AppConfig.maxMagnitude = 4.0;
        // Limits at ±89.9 and ±179.9 count as world-wide in the filters panel.
        AppConfig.southLimit = -89.9;
        AppConfig.northLimit = 89.9;
        AppConfig.westLimit = -179.9;
        AppConfig.maxLongitude = 179.9;
        AppConfig.selectedIndex = 0;
        AppConfig.requestTimeoutMs = 5000;
        AppConfig.userLatitude = 0;
        AppConfig.userLongitude = 0;
        // Cleared so that a zone list left by an earlier test does not carry over.
        ListZoneActivity.myZonesArray = null;
        EqMainActivity.prefs = null;
    }

    @Test
    public void showsSavedZonesWithTheirStateAndThePanels() {
        ZoneStructv2 off = zone("Off", 2.5);
        off.isActive = false;
        // Row colours follow each zone: Tokyo at 2.5 is green, Low at 1.5 sits below
        // defaultMagnitude 2.0 and is red, and the inactive Off is grey.
        saveZones(zone("Tokyo", 2.5), zone("Low", 1.5), off);
        // Set before the screen opens, because its panels are built from AppConfig when it starts.
        AppConfig.userLatitude = 35;
        AppConfig.minRadius = 2.0;
        ListZoneActivityPro a = open();

        ListView list = a.findViewById(R.id.zonesListView);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.emptyZonesText).getVisibility());
        int[] colours = {Color.GREEN, Color.RED, Color.GRAY};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(ListZoneActivity.myZonesArray.get(i).zoneName,
                    ((TextView) row.findViewById(R.id.zoneNameText)).getText().toString());
            assertEquals(colours[i], ((ColorDrawable) row.findViewById(R.id.zoneStatusView).getBackground()).getColor());
            assertEquals(i != 2, ((CheckBox) row.findViewById(R.id.zoneActiveCheckBox)).isChecked());
        }
        // Unchecked because one of the zones is inactive.
        assertFalse(((CheckBox) a.findViewById(R.id.disEnableAllCheckBox)).isChecked());
        // The figures in these panels come from the AppConfig values set in setUp and above.
        assertTrue(text(a, R.id.worldWideStatusText).startsWith("World-wide:\n>=3.0\n>=3.0\n>=4.0"));
        assertTrue(text(a, R.id.proximityStatusText).startsWith("Proximity:\n>=2.0"));
        assertTrue(text(a, R.id.serverSideFiltersText).contains("Min. magnitude: M2.0+\nDepth: no limit\nArea: World-wide"));
        assertTrue(text(a, R.id.notificationTypeText).startsWith("Notification type"));
    }

    @Test
    public void aZonesFileThatCannotBeReadIsKept() throws Exception {
        // Three bytes that cannot be read as a zones list make the load return an empty list, and
        // the file is left untouched, so its contents are not lost.
        Application app = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = app.openFileOutput("myzonesv2.dat", Application.MODE_PRIVATE)) {
            out.write(new byte[]{1, 2, 3});
        }
        assertTrue(ListZoneActivity.LoadZoneArrayFromSD(app).isEmpty());
        assertEquals(3, new File(app.getFilesDir(), "myzonesv2.dat").length());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void tapEditsAndLongPressDeletesAfterTheQuestion() {
        saveZones(zone("A", 2.5), zone("B", 2.5));
        ListZoneActivityPro a = open();
        ListView list = a.findViewById(R.id.zonesListView);

        // A tap on row 1 starts the edit screen with key 1, the zone's index.
        list.performItemClick(null, 1, 1);
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(DefineZonesActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("key", -1));

        // A long press on row 0 only asks first. The zone is removed and the file rewritten once
        // the positive button is pressed, which leaves B.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this zone?", shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so that the button's click handler has run before the file is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<ZoneStructv2> stored = ListZoneActivity.LoadZoneArrayFromSD(app);
        assertEquals(1, stored.size());
        assertEquals("B", stored.get(0).zoneName);
    }

    @Test
    public void enableAllBoxAndRowBoxesSwitchTheZonesAndSave() {
        saveZones(zone("A", 2.5), zone("B", 2.5));
        ListZoneActivityPro a = open();
        CheckBox all = a.findViewById(R.id.disEnableAllCheckBox);
        // Checked at the start because both zones are active.
        assertTrue(all.isChecked());

        // Unchecking the box turns off every zone and saves at once, as the file shows.
        all.performClick();
        for (ZoneStructv2 z : ListZoneActivity.LoadZoneArrayFromSD(app)) assertFalse(z.isActive);

        ListView list = a.findViewById(R.id.zonesListView);
        // Turning each row back on also saves, and once every zone is active the enable-all box
        // becomes checked again.
        for (int i = 0; i < 2; i++)
            ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.zoneActiveCheckBox)).performClick();
        assertTrue(all.isChecked());
        for (ZoneStructv2 z : ListZoneActivity.LoadZoneArrayFromSD(app)) assertTrue(z.isActive);
    }

    @Test
    public void serverFiltersAutoBoxIsSavedAndResetAsksFirst() {
        ListZoneActivityPro a = open();
        ((CheckBox) a.findViewById(R.id.filterListCheckBox)).performClick();
        assertTrue(AppConfig.isCalibrated);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.calibratedKey), false));
        assertEquals("Server-side filters set to auto", ShadowToast.getTextOfLatestToast());
        assertTrue(text(a, R.id.serverSideFiltersText).contains("Auto: world-wide"));

        ((CheckBox) a.findViewById(R.id.filterListCheckBox)).performClick();
        // The second click turned auto off. Narrowing southLimit makes the area no longer
        // world-wide, and updateServerSideFiltersTV is called by hand because changing the static
        // field does not redraw the panel.
        AppConfig.southLimit = -10;
        a.updateServerSideFiltersTV();
        assertTrue(text(a, R.id.serverSideFiltersText).contains("Tap here to reset"));
        // Tapping the panel asks first. The positive button restores the widest limit, -89.9, and
        // the offer to reset disappears.
        a.findViewById(R.id.serverSideFiltersText).performClick();
        androidx.appcompat.app.AlertDialog reset = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-89.9, AppConfig.southLimit, 0);
        assertFalse(text(a, R.id.serverSideFiltersText).contains("Tap here to reset"));
    }

    @Test
    public void helpDialogListsTheSteps() {
        ListZoneActivityPro a = open();
        a.findViewById(R.id.helpDefineZonesButton).performClick();
        androidx.appcompat.app.AlertDialog help = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertTrue(((TextView) help.findViewById(android.R.id.message)).getText().toString()
                .startsWith("1. Tap + to add a zone.\n2. "));
    }

    @Test
    public void addOpensDefineZonesOnlyPastTheOneZoneCheck() {
        // NoSubsListZones answers no to the one-zone check. With no zones, add still opens a blank
        // form (key -1). With one zone saved, nothing is started. The pro screen opens the form
        // even with that zone saved.
        Activity none = Robolectric.buildActivity(NoSubsListZones.class).setup().get();
        none.findViewById(R.id.addZoneButton).performClick();
        Intent add = shadowOf(none).getNextStartedActivityForResult().intent;
        assertEquals(DefineZonesActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(-1, add.getIntExtra("key", 0));

        saveZones(zone("A", 2.5));
        Activity one = Robolectric.buildActivity(NoSubsListZones.class).setup().get();
        one.findViewById(R.id.addZoneButton).performClick();
        assertNull(shadowOf(one).getNextStartedActivityForResult());

        ListZoneActivityPro pro = open();
        pro.findViewById(R.id.addZoneButton).performClick();
        assertEquals(DefineZonesActivity.class.getName(),
                shadowOf(pro).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void oldZonesFileIsMigratedOnce() throws Exception {
        // An old ZoneStruct list in myzones.dat is read and converted to ZoneStructv2, with depth
        // 1000 and "and" filled in, and the old file is deleted.
        ZoneStruct old = new ZoneStruct();
        old.zoneName = "Old";
        old.minMagMessage = 2.5;
        old.zoneCenterLat = 10;
        old.zoneRadius = 50;
        ArrayList<ZoneStruct> v1 = new ArrayList<>();
        v1.add(old);
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("myzones.dat", 0))) {
            out.writeObject(v1);
        }

        ZoneStructv2 z = ListZoneActivity.LoadZoneArrayFromSD(app).get(0);
        assertEquals("Old", z.zoneName);
        assertEquals(50, z.zoneRadius);
        assertEquals(1000, z.zoneDepth);
        assertEquals("and", z.zoneAndOr);
        assertFalse(new File(app.getFilesDir(), "myzones.dat").exists());
        // After the array is cleared the zone still loads, now from the new file, so the loaded
        // data no longer depends on the old file.
        ListZoneActivity.myZonesArray = null;
        assertEquals("Old", ListZoneActivity.LoadZoneArrayFromSD(app).get(0).zoneName);
    }
}
