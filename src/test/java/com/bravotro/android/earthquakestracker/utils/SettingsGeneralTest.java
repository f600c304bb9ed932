/*
 * Opens the general settings screen on Robolectric and checks its list preferences in two ways:
 * each one shows its chosen entry as its summary, and firing a list's change listener writes the
 * new value into AppConfig's static fields and raises the flag that makes another screen react.
 */
package com.bravotro.android.earthquakestracker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.bravotro.android.earthquakestracker.EqMainActivity;
import com.bravotro.android.earthquakestracker.StringIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingsGeneralTest {

    @Test
    public void listsShowTheirChoiceAndPassItOn() {
        SettingsGeneral activity = Robolectric.buildActivity(SettingsGeneral.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference units = (ListPreference) fragment.findPreference(activity.getString(StringIds.unitKey));
        ListPreference date = (ListPreference) fragment.findPreference(activity.getString(StringIds.dateFormatKey));
        ListPreference marker = (ListPreference) fragment.findPreference(activity.getString(StringIds.markerIconKey));
        assertEquals("Metric (km)", units.getSummary());
        // The date list's summary is today's date in the chosen pattern, so the expected value is
        // built from the current date with the same formatter.
        assertEquals(DateFormatter.format(new Date(), "dd-MM-yyyy"), date.getSummary());
        assertEquals("Satellite", fragment.findPreference(activity.getString(StringIds.mapTypeKey)).getSummary());

        // Cleared first so that the assertion below proves the units listener set it.
        EqMainActivity.autoRefreshEnabled2 = false;
        units.getOnPreferenceChangeListener().onPreferenceChange(units, "imperial");
        assertEquals("imperial", AppConfig.unitSystem);
        assertTrue("the main screen reloads", EqMainActivity.autoRefreshEnabled2);

        // Passing the icon already in use leaves the flag false. Only a different icon sets it.
        AppConfig.isMarkerVisible = false;
        marker.getOnPreferenceChangeListener().onPreferenceChange(marker, AppConfig.markerIconName);
        assertFalse(AppConfig.isMarkerVisible);
        marker.getOnPreferenceChangeListener().onPreferenceChange(marker, "markerDot");
        assertTrue("markers are redrawn in the new style", AppConfig.isMarkerVisible);
    }
}
