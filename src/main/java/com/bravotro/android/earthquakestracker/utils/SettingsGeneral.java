/*
 * Builds the general settings screen (units, date and time formats, map type, zoom, language and
 * marker icon) inside a fragment placed in the activity. A static summaryUpdater shows each bound
 * value as its summary. For the unit and marker-icon keys it also writes into AppConfig and
 * EqMainActivity. The date and time lists are filled in code with samples of the current moment,
 * and refilled on each click.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import com.bravotro.android.earthquakestracker.EqMainActivity;
import com.bravotro.android.earthquakestracker.PreferenceXmlResources;
import com.bravotro.android.earthquakestracker.StringIds;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;


public class SettingsGeneral extends PreferenceActivity {
    /**
     * Static reference to the unit list; GeneralFragment.onCreate assigns it.
     */
    static ListPreference unitPreference;
    private static final List<String> validFragments = new ArrayList<>();

    /**
     * Turns stored values into summaries and pushes the unit and marker-icon choices into shared
     * static state. It always returns true, so every change is saved.
     */
    private static final Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            if(preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // -1 when the value is not one of the entry values, which clears the summary.
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);

            } else if(preference instanceof RingtonePreference) {
                if(TextUtils.isEmpty(stringValue)) {
                    // Unlike the alerts screen, an empty ringtone here shows the fixed text "App
                    // default".
                    preference.setSummary("App default");
                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
                    if(ringtone == null) {
                        preference.setSummary(null);
                    } else {
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }
            } else if(preference instanceof TimePreference) {
                preference.setSummary(preference.getSummary());
            } else {
                preference.setSummary(stringValue);
            }
            // A unit change is copied to AppConfig.unitSystem and sets
            // EqMainActivity.autoRefreshEnabled2, so the main screen can react to the new units.
            if (preference.getKey().equals(preference.getContext().getResources().getString(StringIds.unitKey))) {
                AppConfig.unitSystem = stringValue;
                EqMainActivity.autoRefreshEnabled2 = true;
            }
            if (preference.getKey().equals(preference.getContext().getResources().getString(StringIds.markerIconKey))) {
                // The marker is visible unless the chosen value equals AppConfig.markerIconName;
                // choosing exactly that name sets isMarkerVisible to false.
                AppConfig.isMarkerVisible = !AppConfig.markerIconName.equals(value);

            }
           return true;
        }
    };

    /**
     * Attaches summaryUpdater and runs it once with the stored string, using "" when nothing is
     * stored, so summaries and AppConfig reflect saved values as soon as the screen opens.
     */
    private static void bindPreference(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryUpdater);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        String currentValue = preferences.getString(preference.getKey(), "");
        summaryUpdater.onPreferenceChange(preference, currentValue);
    }

    /**
     * Entries are the current date formatted in each pattern (labels showing today's date), while
     * the values stored are the patterns themselves. Index i of the entries always matches index i
     * of the values.
     */
    private static void setDateFormatEntries(ListPreference mPref) {
        // Example date formats
        CharSequence dateFormats[] = {
                DateFormatter.format(new Date(), "yyyy-MM-dd"),
                DateFormatter.format(new Date(), "dd-MM-yyyy"),
                DateFormatter.format(new Date(), "dd-MMM-yyyy")
        };
        // These pattern strings are what gets saved and later read back as the date format.
        CharSequence dateFormatValues[] = {
                "yyyy-MM-dd",
                "dd-MM-yyyy",
                "dd-MMM-yyyy"
        };
        mPref.setEntries(dateFormats);
        mPref.setDefaultValue("1");
        mPref.setEntryValues(dateFormatValues);
    }

    /**
     * Same scheme for time: a 24-hour and a 12-hour sample of the current time, stored as their
     * patterns.
     */
    private static void setTimeFormatEntries(ListPreference mPref) {
        CharSequence timeFormats[] = {
                DateFormatter.format(new Date(), "HH:mm:ss"),
                DateFormatter.format(new Date(), "hh:mm:ss aa")
        };
        CharSequence timeFormatValues[] = {
                "HH:mm:ss",
                "hh:mm:ss aa"
        };
        mPref.setEntries(timeFormats);
        mPref.setDefaultValue("0");
        mPref.setEntryValues(timeFormatValues);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return validFragments.contains(fragmentName);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Puts a new GeneralFragment in place of the activity's root content view.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new GeneralFragment()).commit();
    }
    public static class GeneralFragment extends PreferenceFragment {
        @Override public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            addPreferencesFromResource(PreferenceXmlResources.generalPreferences);

            // The unit list is read before the bindings run, so AppConfig.unitSystem already
            // matches the stored choice.
            unitPreference = (ListPreference) findPreference(getResources().getString(StringIds.unitKey));

            if (unitPreference != null) {
                // AppConfig.unitSystem is rewritten only when it differs from the list's current
                // value.
                if (!AppConfig.unitSystem.equals(unitPreference.getValue())) {
                    AppConfig.unitSystem = unitPreference.getValue();
                }
            }

            // Get a reference to the preferences
            final ListPreference datePref = (ListPreference) findPreference(getResources().getString(StringIds.dateFormatKey));
            // Set date formats.
            setDateFormatEntries(datePref);

            // Add event listener for upon clicking "Date format" dropdown.
            datePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The list is rebuilt on each click, so the sample dates show the moment the
                    // dialog is opened, not when the screen was created. Returning false lets the
                    // list dialog open as usual.
                    setDateFormatEntries(datePref);
                    return false;
                }
            });

            // Get a reference to the preferences
            final ListPreference timePref = (ListPreference) findPreference(getResources().getString(StringIds.timeFormatKey));

            // Set time formats.
            setTimeFormatEntries(timePref);

            // Add event listener for upon clicking "Time format" dropdown.
            timePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same refresh for the time samples before the list opens.
                    setTimeFormatEntries(timePref);
                    return false;
                }
            });

            // Bind the summaries of EditText/List/Dialog/Ringtone
            // preferences to their values. When their values change, their
            // summaries are updated to reflect the new value.
            bindPreference(findPreference(getResources().getString(StringIds.unitKey)));
            bindPreference(findPreference(getResources().getString(StringIds.dateFormatKey)));
            bindPreference(findPreference(getResources().getString(StringIds.timeFormatKey)));
            // Map type, zoom and language get summaries only; summaryUpdater has no extra side
            // effects for them.
            bindPreference(findPreference(getResources().getString(StringIds.mapTypeKey)));
            bindPreference(findPreference(getResources().getString(StringIds.zoomKey)));
            bindPreference(findPreference(getResources().getString(StringIds.languageKey)));
            bindPreference(findPreference(getResources().getString(StringIds.markerIconKey)));
        }
    }
}
