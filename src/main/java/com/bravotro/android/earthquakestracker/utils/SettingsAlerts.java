/*
 * Builds the earthquake-alerts settings screen, with two alert slots that each hold a magnitude, a
 * depth, an and/or logic list, a show-on-map toggle, a defaults button and, below API 26, a
 * ringtone. The activity only hosts AlertsFragment, which loads the preference XML and stores the
 * four EditTextPreferences in static fields. The static summaryUpdater listener reads those
 * fields. Text watchers on the magnitude and depth editors enable or disable each dialog's OK
 * button as the user types. Click listeners enable or disable slot controls and reset a slot to
 * its defaults. bindPreference then attaches summaryUpdater and runs it once with each stored
 * value, so summaries are filled in when the screen opens.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bravotro.android.earthquakestracker.MiscResourceIds;
import com.bravotro.android.earthquakestracker.PreferenceXmlResources;
import com.bravotro.android.earthquakestracker.StringIds;

import java.util.ArrayList;
import java.util.List;


/**
 * Hosts AlertsFragment as the whole content of the activity; the preference logic lives in the
 * fragment and in the static listener below.
 */
public class SettingsAlerts extends PreferenceActivity {
    /**
     * Static so that the static summaryUpdater can reach them; AlertsFragment.onCreate assigns
     * them, and this must happen before any bindPreference call, because the listener dereferences
     * firstDepthPref and secondDepthPref.
     */
    private static EditTextPreference firstMagnitudePref, firstDepthPref, secondMagnitudePref, secondDepthPref;
    /**
     * Nothing in this class adds to this list, so isValidFragment can only accept names placed
     * here.
     */
    private static final List<String> validFragments = new ArrayList<>();

    /**
     * Shared by all bound preferences: it turns a new value into the summary text and also writes
     * some values into AppConfig. It returns true, so every change it sees is accepted and saved.
     */
    private static final Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            if(preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 when the value is not among the entry values, for
                // example the "" default that bindPreference passes when nothing is stored; the
                // summary is then cleared.
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                boolean equalsFirstDepth = false, equalsSecondDepth = false;
                // dialog
                if (listPreference.getKey().equals(preference.getContext().getString(StringIds.magnitudeLogicKey))) {
                    // Switching the first slot's logic to "or" while its depth is empty makes the
                    // or-rule impossible to meet, so the dialog below is raised; "and" with an
                    // empty depth is allowed.
                    if ( (firstDepthPref.getText().equals("")) && stringValue.equals("or") ) {
                        equalsFirstDepth = true;
                    }
                } else if (listPreference.getKey().equals(preference.getContext().getString(StringIds.depthLogicKey))) {
                    if ( (secondDepthPref.getText().equals("")) && stringValue.equals("or") ) {
                        equalsSecondDepth = true;
                    }
                }

                // The dialog appears after the change has already been accepted (the method still
                // returns true). The reset to index 0 happens only when OK is pressed, and the
                // dialog cannot be cancelled, so OK is the only way out.
                if (equalsFirstDepth || equalsSecondDepth) {
                    // The Builder is given a themed wrapper around the preference's context
                    // instead of the context itself, so the dialog uses the
                    // MiscResourceIds.resourceId style.
                    androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(preference.getContext(), MiscResourceIds.resourceId));
                    alert.setTitle(preference.getContext().getString(StringIds.dialogTitle))
                            .setMessage(preference.getContext().getString(StringIds.dialogMessage))
                            .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ListPreference pointsListPreference = (ListPreference) preference;
                                    // Index 0 of the logic list is taken to be the "and" entry,
                                    // which matches the "And" summary written on the next line.
                                    pointsListPreference.setValueIndex(0);
                                    pointsListPreference.setSummary("And");
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).create().show();


                } // if dialog end

                // Shows the human-readable entry label, not the raw value; for the two logic keys
                // this is overwritten further down with "And" or "Or".
                preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);

            } else if(preference instanceof RingtonePreference) {
                // An empty stored URI means no ringtone has been picked; the defaults buttons
                // write exactly "" to return to this state.
                if(TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(preference.getContext().getString(StringIds.ringtoneEmptySummary));
                } else {
                    // RingtoneManager resolves the URI; a URI it cannot resolve gives null, and
                    // the summary is then left blank rather than showing the raw URI.
                    Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
                    if(ringtone == null) {
                        preference.setSummary(null);
                    } else {
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }
            } else if(preference instanceof TimePreference) {
                // Leaves the summary that the TimePreference already has, so the raw value is
                // never shown for it.
                preference.setSummary(preference.getSummary());
            } else {
                // EditTextPreferences such as the magnitudes land here and show their value as
                // typed, for example "3.0".
                preference.setSummary(stringValue);
            }

            // Replaces the entry label with a fixed capitalised word: "and" gives "And", and any
            // other value, including "", gives "Or".
            if (preference.getKey().equals(preference.getContext().getResources().getString(StringIds.magnitudeLogicKey))) {
                if (stringValue.equals("and")) {
                    preference.setSummary("And");
                } else {
                    preference.setSummary("Or");
                }
                // The first slot's logic value is copied into AppConfig.platformName, so other
                // code can read it without going through SharedPreferences.
                AppConfig.platformName = stringValue;
            }
            // An empty depth means no depth condition; its summary becomes noneSummary instead of
            // a blank line.
            if (preference.getKey().equals(preference.getContext().getResources().getString(StringIds.firstDepthKey))) {
                if (stringValue.equals("")) {
                    preference.setSummary(preference.getContext().getString(StringIds.noneSummary));
                }
                // The title unit follows AppConfig.unitSystem at the moment of the call. Only
                // "metric" gives "( Km )", and every other value gives "( miles )". The title is
                // not refreshed until this listener runs again for this key.
                if (AppConfig.unitSystem.equals("metric"))
                    firstDepthPref.setTitle(preference.getContext().getString(StringIds.depthTitle) + "( Km )");
                else
                    firstDepthPref.setTitle(preference.getContext().getString(StringIds.depthTitle) + "( miles )");
            }
            // Same And/Or summary rule as the first logic key, applied to the second slot.
            if (preference.getKey().equals(preference.getContext().getResources().getString(StringIds.depthLogicKey))) {
                if (stringValue.equals("and")) {
                    preference.setSummary("And");
                } else {
                    preference.setSummary("Or");
                }
                // The second slot's logic value goes to AppConfig.platformCode.
                AppConfig.platformCode = stringValue;
            }
            // Second-slot depth: same noneSummary and unit-title handling as the first depth.
            if (preference.getKey().equals(preference.getContext().getResources().getString(StringIds.secondDepthKey))) {
                if (stringValue.equals("")) {
                    preference.setSummary(preference.getContext().getString(StringIds.noneSummary));
                }
                if (AppConfig.unitSystem.equals("metric"))
                    secondDepthPref.setTitle(preference.getContext().getString(StringIds.depthTitle) + "( Km )");
                else
                    secondDepthPref.setTitle(preference.getContext().getString(StringIds.depthTitle) + "( miles )");
            }

            // Returning true lets the preference save the new value; nothing in this listener
            // vetoes a change.
            return true;
        }
    };

    /**
     * Attaches summaryUpdater and then calls it directly with the stored value, because the
     * listener otherwise runs only on later user changes. The stored value is read as a String
     * with "" as the default, so only string-valued preferences can be passed here.
     */
    private static void bindPreference(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryUpdater);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        String currentValue = preferences.getString(preference.getKey(), "");
        summaryUpdater.onPreferenceChange(preference, currentValue);
    }

    /**
     * Accepts a fragment name only when it appears in validFragments.
     */
    @Override protected boolean isValidFragment(String fragmentName) {
        return validFragments.contains(fragmentName);
    }
    @Override protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Puts a new AlertsFragment in place of the activity's root content view.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new AlertsFragment()).commit();
    }

    /**
     * Wires every control on the alerts screen. Its onCreate sets the shared static fields,
     * installs the validation and click listeners, and binds the summaries last.
     */
    public static class AlertsFragment extends PreferenceFragment {

        CheckBoxPreference alertsToggle, firstShowOnMapToggle;
        ListPreference firstLogic, secondLogic;
        @Override public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // Must run before any findPreference call, since the preferences exist only once the
            // XML is inflated.
            addPreferencesFromResource(PreferenceXmlResources.alertsPreferences);

            // Get a reference to the preferences
            firstLogic = (ListPreference) findPreference(getResources().getString(StringIds.magnitudeLogicKey));
            // Both logic lists are fragment fields, read later by the depth text watchers and the
            // defaults and enable/disable handlers.
            secondLogic = (ListPreference) findPreference(getResources().getString(StringIds.depthLogicKey));
            // These three assignments, together with secondMagnitudePref further down, fill the
            // static fields that summaryUpdater and the watchers depend on.
            firstMagnitudePref = (EditTextPreference) findPreference(getResources().getString(StringIds.firstMagnitudeKey));
            firstDepthPref = (EditTextPreference) findPreference(getResources().getString(StringIds.firstDepthKey));
            secondDepthPref = (EditTextPreference) findPreference(getResources().getString(StringIds.secondDepthKey));

            // Looked up by a literal key rather than a string resource; this is the first slot's
            // reset-to-defaults button.
            final Preference defaultsButton = findPreference("button_proxy_default");

            // The EditText belongs to the preference's dialog, so the watcher stays attached
            // across every opening of the dialog.
            final EditText depthEdt = ((EditTextPreference)findPreference(getResources().getString(StringIds.firstDepthKey))).getEditText();

            // Runs on every keystroke. It enables or disables the dialog's OK button, so an
            // invalid first depth can never be saved.
            depthEdt.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A non-empty value is parsed as a double; an empty value is handled by the
                    // logic-dependent rule in the else branch.
                    if (! s.toString().equals("") ) {
                        try {
                            // Double.parseDouble accepts forms such as "12.5" or "1e3" (1000,
                            // which then fails the limit). "abc", "-" or "." throw
                            // NumberFormatException and go to the catch.
                            double depthAmount = Double.parseDouble(s.toString());
                            // 900 is the highest accepted depth: "900" enables OK, and "900.1"
                            // disables it. Negative values are not rejected by this check.
                            if (depthAmount > 900) {
                                depthEdt.setError(getString(StringIds.depthTooHighError));
                                // getDialog is null when the dialog is not showing, so every
                                // button change is guarded.
                                AlertDialog d = (AlertDialog) firstDepthPref.getDialog();
                                if (d != null) {
                                    Button okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
                                    okButton.setEnabled(false);
                                }
                            } else {
                                AlertDialog d = (AlertDialog) firstDepthPref.getDialog();
                                if (d != null) {
                                    Button okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
                                    okButton.setEnabled(true);
                                }
                            }
                        } catch (NumberFormatException nfe) {
                            depthEdt.setError(getString(StringIds.invalidNumberError));
                            AlertDialog d = (AlertDialog) firstDepthPref.getDialog();
                            if (d != null) {
                                Button okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
                                okButton.setEnabled(false);
                            }
                        }
                    } else {
                        // An empty depth is refused only when the first logic is "or", matching
                        // the check in summaryUpdater; under "and" an empty depth is saved and
                        // means no depth condition.
                        if (firstLogic.getValue().equals("or")){
                            depthEdt.setError(getString(StringIds.depthRequiredError));
                            AlertDialog d = (AlertDialog) firstDepthPref.getDialog();
                            if (d != null) {
                                Button okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
                                okButton.setEnabled(false);
                            }
                        } else {
                            AlertDialog d = (AlertDialog) firstDepthPref.getDialog();
                            if (d != null) {
                                d.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            }
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Magnitude editor of the first slot, validated on each keystroke like the depth, but
            // with its own limit and empty-field rule.
            final EditText magEdt = ((EditTextPreference)findPreference(getResources().getString(StringIds.firstMagnitudeKey))).getEditText();

            magEdt.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (! s.toString().equals("") ) {
                        try {
                            double magAmount = Double.parseDouble(s.toString());

                            // 35 is the highest accepted magnitude: "35" enables OK, and "35.5"
                            // disables it.
                            if (magAmount > 35) {
                                magEdt.setError(getString(StringIds.magnitudeTooHighError));
                                AlertDialog d = (AlertDialog) firstMagnitudePref.getDialog();
                                if (d != null) {
                                    Button okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
                                    okButton.setEnabled(false);
                                }

                            } else {
                                AlertDialog d = (AlertDialog) firstMagnitudePref.getDialog();
                                if (d != null) {
                                    Button okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
                                    okButton.setEnabled(true);
                                }
                            }
                        } catch(NumberFormatException nfe) {
                            magEdt.setError(getString(StringIds.invalidNumberError));
                            AlertDialog d = (AlertDialog) firstMagnitudePref.getDialog();
                            if (d != null) {
                                Button okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
                                okButton.setEnabled(false);
                            }
                        }
                    } else {
                        // Unlike depth, an empty magnitude is always refused, whatever the logic
                        // value.
                        magEdt.setError(getString(StringIds.magnitudeRequiredError));
                        AlertDialog d = (AlertDialog) firstMagnitudePref.getDialog();
                        if (d != null) {
                            Button okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
                            okButton.setEnabled(false);
                        }

                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Show-on-map checkbox of the first slot; the alerts toggle enables or disables it,
            // and the defaults button sets it to checked.
            firstShowOnMapToggle = (CheckBoxPreference) findPreference(getResources().getString(StringIds.firstMagnitudeToggleKey));


            // click handler for alerts preference
            alertsToggle = (CheckBoxPreference) findPreference(getResources().getString(StringIds.alertsEnabledKey));
            // Each time alertsToggle is clicked, its checked state is copied to the enabled state
            // of the first slot's controls and its defaults button.
            Preference.OnPreferenceClickListener alertsClickListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    firstMagnitudePref.setEnabled(alertsToggle.isChecked());
                    firstDepthPref.setEnabled(alertsToggle.isChecked());
                    firstLogic.setEnabled(alertsToggle.isChecked());
                    firstShowOnMapToggle.setEnabled(alertsToggle.isChecked());
                    defaultsButton.setEnabled(alertsToggle.isChecked());

                    // Returning false lets the click continue to the hierarchy's own handling.
                    return false;
                }
            };
            // Only clicks trigger this, so the enabled states are not synced with the toggle when
            // the screen first opens.
            alertsToggle.setOnPreferenceClickListener(alertsClickListener);

            // Ringtone preferences are only looked up below API 26 (Oreo)
            RingtonePreference firstRingtonePreference = null;
            RingtonePreference secondRingtonePreference = null;
            // Ringtone preferences are read only on API levels below 26; on newer levels both stay
            // null, and the defaults buttons and bindings skip them.
            if (Build.VERSION.SDK_INT < 26) {
                // First magnitude( point ) slot.
                firstRingtonePreference = (RingtonePreference) findPreference(getResources().getString(StringIds.firstRingtoneKey));
                // Second magnitude slot.
                secondRingtonePreference = (RingtonePreference) findPreference(getResources().getString(StringIds.secondRingtoneKey));
            }
            // An effectively final copy is needed so the anonymous listener below can capture it.
            final RingtonePreference firstRingtonePreferenceF = firstRingtonePreference;
            // click handler for defaultsButton
            defaultsButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The magnitude is reset to "3.0". The summary is written alongside the text
                    // here, not left to summaryUpdater.
                    firstMagnitudePref.setText("3.0");
                    firstMagnitudePref.setSummary("3.0");
                    // An empty depth means no depth condition; under logic index 0 ("and") the
                    // depth watcher accepts that.
                    firstDepthPref.setText("");
                    firstDepthPref.setSummary(getResources().getString(StringIds.noneSummary));
                    // The logic is reset to index 0 before the user can open the depth dialog, so
                    // the empty depth set above stays valid.
                    firstLogic.setValueIndex(0);
                    firstShowOnMapToggle.setChecked(true);

                    // Reset ringtone to silent.
                    if (Build.VERSION.SDK_INT < 26) {
                        // The extra null check covers the case where the ringtone key is missing
                        // from the XML on an older API level.
                        if (firstRingtonePreferenceF != null) {
                            // The value is written straight to the default SharedPreferences, the
                            // same store that bindPreference reads. The summary is then set by
                            // hand, because this write does not pass through summaryUpdater.
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                            preferences.edit()
                                    .putString(getResources().getString(StringIds.firstRingtoneKey), "")
                                    .apply();
                            firstRingtonePreferenceF.setSummary(getString(StringIds.ringtoneEmptySummary));
                        }
                    }

                    // The toast uses the application context, so it does not depend on the
                    // activity still being shown.
                    Toast.makeText(getActivity().getApplicationContext(), getString(StringIds.resetMessage), Toast.LENGTH_SHORT).show();

                    return true;
                }
            });

            // Second magnitude( point ) slot.
            secondMagnitudePref = (EditTextPreference) findPreference(getResources().getString(StringIds.secondMagnitudeKey));

            // click handler for magnitudeDefaultsButton
            final Preference magnitudeDefaultsButton = findPreference("button_magnitude_default");

            // second slot's quakes shown on the map or not
            final CheckBoxPreference secondShowOnMapToggle = (CheckBoxPreference) findPreference(getResources().getString(StringIds.secondMagnitudeToggleKey));

            // second slot's alerts on or not
            final CheckBoxPreference secondAlertsToggle = (CheckBoxPreference) findPreference(getResources().getString(StringIds.secondDepthToggleKey));
            // In the second slot, the magnitude, the defaults button and the magnitude toggle
            // follow secondAlertsToggle, while the depth and the logic list follow alertsToggle.
            // Returning true marks the click handled.
            Preference.OnPreferenceClickListener secondAlertsClickListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    secondMagnitudePref.setEnabled(secondAlertsToggle.isChecked());
                    // secondDepthPref and secondLogic are not enabled by secondAlertsToggle.
                    secondDepthPref.setEnabled(alertsToggle.isChecked());
                    secondLogic.setEnabled(alertsToggle.isChecked());
                    magnitudeDefaultsButton.setEnabled(secondAlertsToggle.isChecked());
                    secondShowOnMapToggle.setEnabled(secondAlertsToggle.isChecked());
                    return true;
                }
            };
            secondAlertsToggle.setOnPreferenceClickListener(secondAlertsClickListener);

            // Depth editor of the second slot, validated on each keystroke.
            final EditText secondDepthEdt = ((EditTextPreference)findPreference(getResources().getString(StringIds.secondDepthKey))).getEditText();

            // Same rules as the first depth: 900 is the highest allowed value, and an empty field
            // is rejected only when secondLogic is "or".
            secondDepthEdt.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (! s.toString().equals("") ) {
                        try {

                            double depthAmount = Double.parseDouble(s.toString());
                            if (depthAmount > 900) {
                                // This branch uses a fixed English text, while the other errors
                                // come from string resources.
                                secondDepthEdt.setError("Too deep");
                                AlertDialog d = (AlertDialog) secondDepthPref.getDialog();
                                if (d != null) {
                                    Button okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
                                    okButton.setEnabled(false);
                                }
                            } else {
                                AlertDialog d = (AlertDialog) secondDepthPref.getDialog();
                                if (d != null) {
                                    Button okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
                                    okButton.setEnabled(true);
                                }
                            }
                        } catch (NumberFormatException nfe) {
                            secondDepthEdt.setError(getString(StringIds.invalidNumberError));
                            AlertDialog d = (AlertDialog) secondDepthPref.getDialog();
                            if (d != null) {
                                Button okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
                                okButton.setEnabled(false);
                            }
                        }
                    } else {
                        if (secondLogic.getValue().equals("or")) {
                            secondDepthEdt.setError(getString(StringIds.depthRequiredError));
                            AlertDialog d = (AlertDialog) secondDepthPref.getDialog();
                            if (d != null) {
                                Button okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
                                okButton.setEnabled(false);
                            }
                        } else {
                            AlertDialog d = (AlertDialog) secondDepthPref.getDialog();
                            if (d != null) {
                                d.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            }
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Clears any error left on the second depth field when its dialog is opened. Returning
            // false lets the normal dialog opening go ahead.
            secondDepthPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    secondDepthEdt.setError(null);
                    return false;
                }
            });

            // Same error reset for the first depth field, which the depth watcher's valid branch
            // does not clear itself.
            firstDepthPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    depthEdt.setError(null);
                    return false;
                }
            });

            // second magnitude
            final EditText secondMagEdt = ((EditTextPreference)findPreference(getResources().getString(StringIds.secondMagnitudeKey))).getEditText();

            // Second-slot magnitude editor: the same 35 limit and always-required rule as the
            // first slot.
            secondMagEdt.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (! s.toString().equals("") ) {
                        try {
                            double magAmount = Double.parseDouble(s.toString());

                            if (magAmount > 35) {
                                secondMagEdt.setError(getString(StringIds.magnitudeTooHighError));
                                AlertDialog d = (AlertDialog) secondMagnitudePref.getDialog();
                                if (d != null) {
                                    Button okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
                                    okButton.setEnabled(false);
                                }

                            } else {
                                // This watcher also clears the error once a valid value is typed,
                                // so the mark does not linger until the dialog is opened again.
                                secondMagEdt.setError(null);
                                AlertDialog d = (AlertDialog) secondMagnitudePref.getDialog();
                                if (d != null) {
                                    Button okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
                                    okButton.setEnabled(true);
                                }
                            }
                        } catch(NumberFormatException nfe) {
                            secondMagEdt.setError(getString(StringIds.invalidNumberError));
                            AlertDialog d = (AlertDialog) secondMagnitudePref.getDialog();
                            if (d != null) {
                                Button okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
                                okButton.setEnabled(false);
                            }
                        }
                    } else {
                        secondMagEdt.setError(getString(StringIds.magnitudeRequiredError));
                        AlertDialog d = (AlertDialog) secondMagnitudePref.getDialog();
                        if (d != null) {
                            Button okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
                            okButton.setEnabled(false);
                        }

                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Captured copy of the second ringtone preference for the reset handler; it is null on
            // API 26 and above.
            final RingtonePreference secondRingtonePreferenceF = secondRingtonePreference;
            magnitudeDefaultsButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The second slot's default magnitude is "5.5", against "3.0" for the first
                    // slot.
                    secondMagnitudePref.setText("5.5");
                    secondMagnitudePref.setSummary("5.5");
                    // As in the first slot, the logic goes to index 0 so that the empty depth set
                    // next is accepted.
                    secondLogic.setValueIndex(0);
                    secondDepthPref.setText("");
                    secondDepthPref.setSummary(getResources().getString(StringIds.noneSummary));
                    secondShowOnMapToggle.setChecked(true);

                    // Reset ringtone to silent.
                    if (Build.VERSION.SDK_INT < 26) {
                        if (secondRingtonePreferenceF != null) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                            preferences.edit()
                                    .putString(getResources().getString(StringIds.secondRingtoneKey), "")
                                    .apply();
                            secondRingtonePreferenceF.setSummary(getString(StringIds.ringtoneEmptySummary));
                        }
                    }

                    Toast.makeText(getActivity().getApplicationContext(), getString(StringIds.resetMessage), Toast.LENGTH_SHORT).show();

                    return true;
                }
            });

            // Looked up by literal key. Clicking it sets AppConfig.isDebug to true and shows a
            // confirmation toast.
            final Preference clearHistoryButton = findPreference("button_clear_history");
            clearHistoryButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppConfig.isDebug = true;
                    Toast.makeText(getActivity().getApplicationContext(), getString(StringIds.clearHistoryMessage), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });

            // Bind the summaries of EditText/List/Dialog/Ringtone
            // preferences to their values. When their values change, their
            // summaries are updated to reflect the new value.
            bindPreference(findPreference(getResources().getString(StringIds.firstMagnitudeKey)));
            // The order is safe because every static field was assigned above. The logic-key
            // binding on the next line reads firstDepthPref.getText() when the stored value is
            // "or".
            bindPreference(findPreference(getResources().getString(StringIds.firstDepthKey)));
            bindPreference(findPreference(getResources().getString(StringIds.magnitudeLogicKey)));

            bindPreference(findPreference(getResources().getString(StringIds.secondDepthKey)));
            // Binding the second logic key reads secondDepthPref in the same way, so that field
            // must already be set.
            bindPreference(findPreference(getResources().getString(StringIds.depthLogicKey)));
            bindPreference(findPreference(getResources().getString(StringIds.secondMagnitudeKey)));

            // The ringtone keys are bound only where the preferences were looked up; elsewhere
            // findPreference could give null.
            if (Build.VERSION.SDK_INT < 26) {
                bindPreference(findPreference(getResources().getString(StringIds.firstRingtoneKey)));
                bindPreference(findPreference(getResources().getString(StringIds.secondRingtoneKey)));
            }
        }
    }
}
