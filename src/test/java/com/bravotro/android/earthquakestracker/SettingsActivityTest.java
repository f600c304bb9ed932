/*
 * Opens SettingsActivity on one preference section at a time, using the large-screen qualifier and
 * EXTRA_SHOW_FRAGMENT, and drives its preferences through their own change and click listeners.
 * The checks cover four behaviours. Raising the alert level must drag the sound and filter levels
 * along and show a notice. A ringtone entry must create and open a notification channel, which the
 * defaults button deletes. Enabling the custom time range must enable the start time and record
 * the current time. The alerts and voice sections must enable dependent fields from their
 * checkboxes. Every call to open builds a new activity, and the activity field always refers to
 * the latest.
 */
package com.bravotro.android.earthquakestracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.TimePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class SettingsActivityTest {
    private SettingsActivity activity;

    /** Opens the settings (split-screen size) on one section. */
    private PreferenceFragment open(Class<?> section) {
        Intent intent = new Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, section.getName());
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The platform fragment manager commits the section asynchronously; executing pending
        // transactions here lets getFragments() return it.
        activity.getFragmentManager().executePendingTransactions();
        // Index 0 relies on the requested section being the only fragment added.
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    private void choose(PreferenceFragment section, int key, String value) {
        ListPreference list = (ListPreference) section.findPreference(activity.getString(key));
        // Calls the listener directly instead of setting the value, so the listener's own code
        // decides what gets stored; its boolean result is ignored.
        list.getOnPreferenceChangeListener().onPreferenceChange(list, value);
    }

    private String value(PreferenceFragment section, int key) {
        return ((ListPreference) section.findPreference(activity.getString(key))).getValue();
    }

    @Test
    public void soundAndFilterLevelsFollowTheAlertLevel() {
        PreferenceFragment section = open(SettingsActivity.NotificationPreferenceFragment.class);
        // Alert level 7 must carry both dependent levels to 7, and the notice dialog's message
        // must open with the both_pref_adjusted text.
        choose(section, R.string.alert_level_key, "7");
        assertEquals("7", value(section, R.string.sound_level_key));
        assertEquals("7", value(section, R.string.filter_level_primary_key));
        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith(activity.getString(R.string.both_pref_adjusted)));

        // "off" propagates the same way to both dependent levels.
        choose(section, R.string.alert_level_key, "off");
        assertEquals("off", value(section, R.string.sound_level_key));
        assertEquals("off", value(section, R.string.filter_level_primary_key));
        // a level that is off is not raised
        choose(section, R.string.alert_level_key, "5");
        // The sound level stays off although the alert level moved to 5.
        assertEquals("off", value(section, R.string.sound_level_key));
        // The alert summary is built from the chosen value: "5" gives "Magnitude 5 and up".
        assertEquals("Magnitude 5 and up", section.findPreference(activity.getString(R.string.alert_level_key)).getSummary());
    }

    @Test
    public void alertSoundOpensItsNotificationChannel() {
        PreferenceFragment section = open(SettingsActivity.NotificationPreferenceFragment.class);
        Preference low = section.findPreference(activity.getString(R.string.alert_ringtone_low_key));
        // Clicking the low ringtone entry must start the system channel settings page for channel
        // 0_49earthquakes and leave that channel created.
        low.getOnPreferenceClickListener().onPreferenceClick(low);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals("0_49earthquakes", started.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("0_49earthquakes"));

        // Looked up by a literal key rather than a string resource.
        Preference defaults = section.findPreference("button_ringtone_default");
        defaults.getOnPreferenceClickListener().onPreferenceClick(defaults);
        // The defaults button must delete the channel, so the lookup now returns null.
        assertNull(manager.getNotificationChannel("0_49earthquakes"));
    }

    @Test
    public void customTimeRangeStartsAtNow() {
        // Zeroed so the stored time checked below can only come from the click.
        AppConfig.lastSyncTime = 0;
        PreferenceFragment section = open(SettingsActivity.GeneralPreferenceFragment.class);
        CheckBoxPreference range = (CheckBoxPreference) section.findPreference(activity.getString(R.string.enable_custom_range_key));
        TimePreference start = (TimePreference) section.findPreference(activity.getString(R.string.earthquake_time_primary_key));
        assertFalse(start.isEnabled());
        // setChecked alone does not run the click listener, so the test checks the box and then
        // calls the listener by hand.
        range.setChecked(true);
        range.getOnPreferenceClickListener().onPreferenceClick(range);
        assertTrue(start.isEnabled());
        long stored = PreferenceManager.getDefaultSharedPreferences(activity).getLong(activity.getString(StringIds.keyLastSyncTime), 0);
        // Within 60000 ms of now: the click must store the current time under the last-sync key.
        assertTrue(Math.abs(System.currentTimeMillis() - stored) < 60000);
        // The start time gets a summary once the range is enabled.
        assertNotNull(start.getSummary());
    }

    @Test
    public void alertsAndVoiceSectionsShowTheirSettings() {
        PreferenceFragment alerts = open(SettingsActivity.AlertsPreferenceFragment.class);
        assertEquals("Any depth", alerts.findPreference(activity.getString(R.string.earthquake_depth_key)).getSummary());
        assertEquals("Depth( Km )", alerts.findPreference(activity.getString(R.string.earthquake_depth_key)).getTitle());
        ((CheckBoxPreference) alerts.findPreference(activity.getString(R.string.enable_alert_key))).setChecked(false);
        CheckBoxPreference max = (CheckBoxPreference) alerts.findPreference(activity.getString(R.string.notification_max_mag_key));
        max.setChecked(true);
        max.getOnPreferenceClickListener().onPreferenceClick(max); // the second depth follows its own box
        // The main alert box was cleared, yet the secondary depth must be enabled: it follows the
        // max-magnitude box, not the main one.
        assertTrue(alerts.findPreference(activity.getString(R.string.earthquake_depth_key_secondary)).isEnabled());

        // A second open builds another activity; the alerts section belongs to the earlier one and
        // is not used again.
        PreferenceFragment voice = open(SettingsActivity.VoicePreferenceFragment.class);
        CheckBoxPreference enable = (CheckBoxPreference) voice.findPreference(activity.getString(R.string.gas_pump_alerts_key));
        Preference depth = voice.findPreference(activity.getString(R.string.platform_depth_key));
        enable.setChecked(false);
        enable.getOnPreferenceClickListener().onPreferenceClick(enable);
        // Unchecking the voice box and firing its listener must disable the platform depth field.
        assertFalse(depth.isEnabled());
    }
}
