/*
 * Opens the SettingsAlerts screen and exercises its alert preferences. It covers summaries built
 * from stored values, buttons that restore default slots or clear history, and validators that
 * check typed magnitudes and depths while the edit dialog is open. It also covers the check that
 * switches an "or" without a depth back to "and". Several AppConfig fields mirror the settings as
 * they change. The last test pins down that the different resource names for one preference all
 * resolve to one key string.
 */
package com.bravotro.android.earthquakestracker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.widget.EditText;

import com.bravotro.android.earthquakestracker.R;
import com.bravotro.android.earthquakestracker.StringIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAlertsTest {
    private SettingsAlerts activity;
    private PreferenceFragment fragment;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(SettingsAlerts.class).setup().get();
        // The preferences live in a PreferenceFragment that SettingsAlerts places in the content
        // frame, looked up by that id.
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * The result type is picked by the caller's variable, so a wrong type fails with a
     * ClassCastException where it is assigned rather than here.
     */
    private <T extends Preference> T pref(int key) {
        return (T) fragment.findPreference(activity.getString(key));
    }

    @Test
    public void slotsShowStoredValuesAndDefaultsButtonsRestoreThem() {
        EditTextPreference magnitude = pref(StringIds.firstMagnitudeKey);
        // The first magnitude slot shows its default 3.0 as summary; an empty depth shows
        // noneSummary instead.
        assertEquals("3.0", magnitude.getSummary());
        assertEquals(activity.getString(StringIds.noneSummary), pref(StringIds.firstDepthKey).getSummary());
        // The logic list stores "and" but shows "And", and AppConfig.platformName holds the stored
        // value.
        assertEquals("And", pref(StringIds.magnitudeLogicKey).getSummary());
        assertEquals("and", AppConfig.platformName);

        magnitude.setText("6.1");
        ((CheckBoxPreference) pref(StringIds.firstMagnitudeToggleKey)).setChecked(false);
        // The proxy-default button resets the first slot: the magnitude goes back to 3.0 and its
        // toggle is checked again, with a toast confirming.
        Preference defaults = fragment.findPreference("button_proxy_default");
        defaults.getOnPreferenceClickListener().onPreferenceClick(defaults);
        assertEquals("3.0", magnitude.getText());
        assertTrue(((CheckBoxPreference) pref(StringIds.firstMagnitudeToggleKey)).isChecked());
        assertEquals(activity.getString(StringIds.resetMessage), ShadowToast.getTextOfLatestToast());

        ((EditTextPreference) pref(StringIds.secondMagnitudeKey)).setText("7");
        Preference defaults2 = fragment.findPreference("button_magnitude_default");
        // The magnitude-default button puts the second magnitude back to its default of 5.5.
        defaults2.getOnPreferenceClickListener().onPreferenceClick(defaults2);
        assertEquals("5.5", ((EditTextPreference) pref(StringIds.secondMagnitudeKey)).getText());

        AppConfig.isDebug = false;
        // The clear-history button is checked through the static flag it raises, reset to false
        // just before.
        Preference clear = fragment.findPreference("button_clear_history");
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        assertTrue("the main screen clears the alerts on return", AppConfig.isDebug);

        // the values are stored under the keys the main screen and the messaging service read
        Context context = activity;
        // alertRadiusKey resolves to the same string as firstMagnitudeKey, as the last test
        // checks, so the restored 3.0 is read back here under the other name.
        assertEquals("3.0", PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.alertRadiusKey), ""));
    }

    @Test
    public void typedNumbersAreCheckedWhileTheDialogIsOpen() {
        EditTextPreference magnitude = pref(StringIds.firstMagnitudeKey);
        // Opening the dialog attaches the validators, which re-check on every text change and
        // enable or disable the OK button.
        magnitude.performClick(fragment.getPreferenceScreen());
        EditText field = magnitude.getEditText();
        AlertDialog dialog = (AlertDialog) magnitude.getDialog();
        field.setText("35.1");
        // 35.1 is refused with magnitudeTooHighError, while 35 below passes.
        assertEquals(activity.getString(StringIds.magnitudeTooHighError), field.getError());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        field.setText("35");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        field.setText("");
        assertEquals(activity.getString(StringIds.magnitudeRequiredError), field.getError());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Valid text first re-enables the button, so the next check proves that "." itself
        // disables it.
        field.setText("35");
        field.setText(".");
        // A lone "." does not parse as a number and gets invalidNumberError rather than the
        // required message.
        assertEquals(activity.getString(StringIds.invalidNumberError), field.getError());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        EditTextPreference depth = pref(StringIds.secondDepthKey);
        depth.performClick(fragment.getPreferenceScreen());
        AlertDialog depthDialog = (AlertDialog) depth.getDialog();
        depth.getEditText().setText("900.5");
        // Depth follows the same pattern: 900.5 is refused and 900 passes.
        assertFalse(depthDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        depth.getEditText().setText("900");
        assertTrue(depthDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // an empty depth is fine with "and", but "or" needs one
        depth.getEditText().setText("");
        assertTrue(depthDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((ListPreference) pref(StringIds.depthLogicKey)).setValue("or");
        // "5" re-enables the button, so the "." check below starts from an enabled state.
        depth.getEditText().setText("5");
        depth.getEditText().setText(".");
        assertFalse(depthDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        depth.getEditText().setText("");
        assertEquals(activity.getString(StringIds.depthRequiredError), depth.getEditText().getError());
        assertFalse(depthDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void orWithoutADepthIsSetBackToAnd() {
        ListPreference logic = pref(StringIds.magnitudeLogicKey);
        // The change listener is called directly with "or", as a user choice would call it, and
        // platformName takes "or" at once.
        logic.getOnPreferenceChangeListener().onPreferenceChange(logic, "or");
        assertEquals("or", AppConfig.platformName);
        // With no depth stored, choosing "or" shows an appcompat confirmation dialog; confirming
        // sets the logic back to "and".
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click queued on the main looper before the value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("and", logic.getValue());
        assertEquals("And", logic.getSummary());
    }

    @Test
    public void everyNameOfAPreferenceGivesItsOneKey() {
        // Each row lists names that must resolve to the string of its first entry, so every alias
        // reads and writes the same stored preference; rows differ in length.
        int[][] names = {
                {R.string.min_magnitude_key, StringIds.firstMagnitudeKey, StringIds.keyAlertRadius},
                {R.string.max_magnitude_key, StringIds.secondMagnitudeKey, StringIds.keyNearbyRadius},
                {R.string.depth_mode_key, StringIds.magnitudeLogicKey, StringIds.keyPlatformName},
                {R.string.earthquake_depth_key_secondary, StringIds.secondDepthKey, StringIds.keyAnimationDelay},
                {R.string.key_pref_units, StringIds.unitKey, StringIds.UNIT_KEY, StringIds.keyUnitSystem},
                {StringIds.RADIUS_KEY, StringIds.radiusKey, StringIds.keyCacheBytes},
                {StringIds.CLUSTER_KEY, StringIds.gpsEnabledKey, StringIds.keyHeatmap},
                {R.string.earthquake_time_primary_key, StringIds.keyLastSyncTime},
                {R.string.gas_pump_alerts_key, R.string.voiceKey}};
        for (int[] same : names) {
            for (int name : same) {
                // Compares resolved strings, not ids, since different resource ids can hold the
                // same text.
                assertEquals(activity.getString(same[0]), activity.getString(name));
            }
        }
    }
}
