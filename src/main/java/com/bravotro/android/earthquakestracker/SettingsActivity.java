/*
 * Builds the settings screen as a PreferenceActivity with four PreferenceFragment pages:
 * notification levels and sounds, magnitude and depth alerts, general display and time range, and
 * voice options. Each fragment inflates its XML, looks preferences up by key, and attaches click
 * or change listeners. Several preferences go into static fields so code in one fragment can reach
 * them, and they stay null until the owning fragment's onCreate has run. Most fragments finish by
 * routing their preferences through bindSummaryListener, so one shared listener formats summaries,
 * writes some choices into AppConfig, and calls syncListPreferences to keep the level lists in
 * order. On large screens onBuildHeaders records the header fragments that isValidFragment will
 * accept.
 */
package com.bravotro.android.earthquakestracker;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioAttributes;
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
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.NotificationManagerCompat;

import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.DateFormatter;
import com.bravotro.android.earthquakestracker.utils.MapPreference;
import com.bravotro.android.earthquakestracker.utils.RefreshPreferences;
import com.bravotro.android.earthquakestracker.utils.TimePreference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;


/**
 * A {@link PreferenceActivity} that presents the application settings. On
 * large screens, settings are split by category, with category headers shown
 * beside the list of settings.
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * Shared preference references, assigned in AlertsPreferenceFragment.onCreate.
	 * summaryUpdateListener reads depth and depthSecondary whenever a depth-mode value changes, so
	 * that fragment must have been created first.
	 */
	private static EditTextPreference minMagnitude;
	private static EditTextPreference depth;
	private static EditTextPreference depthSecondary;
	private static EditTextPreference minMagnitudeSecondary;
	/**
	 * Assigned in GeneralPreferenceFragment.onCreate and read by the map-style branch of
	 * summaryUpdateListener, which copies AppConfig.unitSystem into its summary.
	 */
	private static ListPreference unitsPreference;
	/**
	 * The eight alert list preferences are assigned in NotificationPreferenceFragment.onCreate.
	 * They are read by updateAlertPreferenceState and by the two syncListPreferences calls in
	 * summaryUpdateListener, which do nothing when any list they get is null.
	 */
	private static ListPreference alertMode;
	private static ListPreference alertModeSecondary;
	private static ListPreference alertLevel;
	private static ListPreference alertLevelPrimary;
	private static ListPreference alertLevelSecondary;
	private static ListPreference alertSoundLevel;
	private static ListPreference alertFilterLevel;
	private static ListPreference alertFilterPrimary;
	/**
	 * Fragment class names taken from the headers in the last large-screen onBuildHeaders call.
	 * isValidFragment accepts only names in this list, and it is static, so it is shared by every
	 * instance of the activity.
	 */
	private static final List<String> fragmentWhitelist = new ArrayList<String>();

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static final Preference.OnPreferenceChangeListener summaryUpdateListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// bindSummaryListener passes the stored string, or an empty string when nothing is
			// stored, so the first call for each preference has a non-null value.
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				final ListPreference listPreference = (ListPreference) preference;
				// findIndexOfValue returns -1 when the value is not one of the entry values. The
				// summary is then set to null further down, after the dialog check.
				int index = listPreference.findIndexOfValue(stringValue);
				final String preferenceKey = listPreference.getKey();

				// First group: the alert-level, sound-level and primary filter-level lists.
				// alertLevelPrimary acts as the primary, with alertSoundLevel and
				// alertFilterPrimary kept at or above its index.
				if (preferenceKey.equals(preference.getContext().getString(R.string.alert_level_key))
						|| preferenceKey.equals(preference.getContext().getString(R.string.sound_level_key))
						|| preferenceKey.equals(preference.getContext().getString(R.string.filter_level_primary_key))) {
					// The new index is stored before the sync call because syncListPreferences
					// reads every list through getValue(). The framework would only persist the
					// value after this listener returned true, which would be too late for the
					// comparison.
					listPreference.setValueIndex(index);
					syncListPreferences(alertLevelPrimary, alertSoundLevel, alertFilterPrimary, preference, preference.getContext().getString(R.string.alert_emoji));
					// Returning false tells the framework not to store the value again.
					// syncListPreferences has already set all three summaries, so the generic
					// summary step below is skipped.
					return false;
				} else if (preferenceKey.equals(preference.getContext().getString(R.string.platform_primary_level_key))
						|| preferenceKey.equals(preference.getContext().getString(R.string.platform_secondary_level_key))
						|| preferenceKey.equals(preference.getContext().getString(R.string.filter_level_key))) {
					// Second group: the platform primary and secondary level lists and the
					// filter-level list, with alertLevel as the primary that the other two must
					// not fall below.
					listPreference.setValueIndex(index);
					syncListPreferences(alertLevel, alertLevelSecondary, alertFilterLevel, preference, preference.getContext().getString(R.string.alert_emoji2));
					return false;
				}

				// True only for a depth-mode list when the value is "or" and the matching depth
				// text is empty. For example, choosing "or" on depth_mode_key while depth holds ""
				// gives true. Choosing "and", or any other list, gives false.
				boolean valueSet = (preferenceKey.equals(preference.getContext().getString(R.string.depth_mode_key)))
						? (depth.getText().equals("") && stringValue.equals("or"))
						: ((preferenceKey.equals(preference.getContext().getString(R.string.depth_mode_key_secondary)))
						? (depthSecondary.getText().equals("") && stringValue.equals("or")) : false);

				// The dialog is shown without waiting for the user. This listener still returns
				// true, so "or" is stored first. Because the dialog cannot be cancelled, the user
				// can only leave it through OK.
				if (valueSet) {
					androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(
							new ContextThemeWrapper(preference.getContext(), R.style.AlertDialogTheme));

					dialogBuilder.setTitle(preference.getContext().getString(R.string.alert))
							.setMessage(preference.getContext().getString(R.string.no_depth_entered))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Tapping OK moves the list back to its first entry and labels
									// it "And". An "or" mode with no depth entered therefore does
									// not stay in place once the dialog is confirmed.
									listPreference.setValueIndex(0);
									listPreference.setSummary("And");
								}
							});
					androidx.appcompat.app.AlertDialog alert = dialogBuilder.setIcon(android.R.drawable.ic_dialog_info)
							.create();
					alert.show();
				}
				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

			} else if (preference instanceof RingtonePreference) {
				// An empty stored URI is shown as "App default". The ringtone-reset buttons in the
				// fragments store exactly this empty string.
				if (TextUtils.isEmpty(stringValue)) {
					preference.setSummary("App default");
				} else {
					// RingtoneManager returns null when the URI cannot be resolved to a ringtone.
					// The summary is then cleared rather than showing a title.
					Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
					if (ringtone == null) {
						preference.setSummary(null);
					} else {
						String name = ringtone.getTitle(preference.getContext());
						preference.setSummary(name);
					}
				}

			} else if (preference instanceof TimePreference) {

				// Re-applies the TimePreference's current summary rather than the raw stored
				// value, so its displayed text is left as it is.
				preference.setSummary(preference.getSummary());
			} else {
				// Any other preference, such as an EditTextPreference, shows its raw string.
				// Minimum magnitude "3.0" is shown as "3.0", and an empty depth is shown as empty
				// until the depth branch below replaces it.
				preference.setSummary(stringValue);
			}

			// These key checks run after the type-based summary step, so they can override the
			// summary or act on the new value. A units change is copied into AppConfig.unitSystem
			// and sets EqMainActivity.autoRefreshEnabled2.
			if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.key_pref_units))) {
				AppConfig.unitSystem = stringValue;
				EqMainActivity.autoRefreshEnabled2 = true;
			}

			// The map-style preference must be a MapPreference for this cast. Its summary comes
			// from MapPreference.updateSummary, and unitsPreference, which
			// GeneralPreferenceFragment must have assigned, is relabelled with the current unit
			// system.
			if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.map_style_key))) {
				MapPreference.updateSummary((MapPreference) preference, preference.getContext());
				unitsPreference.setSummary(AppConfig.unitSystem);
				EqMainActivity.autoRefreshEnabled2 = true;
			}

			// Replaces the entry text set above with a fixed label. "and" gives "And", and every
			// other value, including an empty one, gives "Or".
			if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.depth_mode_key))) {

				if (stringValue.equals("and")) {
					preference.setSummary("And");
				} else {
					preference.setSummary("Or");
				}

				// The depth-mode value ("and" or something else) is stored in
				// AppConfig.platformName for use outside this screen.
				AppConfig.platformName = stringValue;
			}

			// An empty depth is labelled "Any depth". A numeric depth keeps the raw summary from
			// the generic step. The title unit depends on AppConfig.unitSystem, which must not be
			// null here.
			if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.earthquake_depth_key))) {
				if (stringValue.equals("")) {
					preference.setSummary("Any depth");
				}
				// Any unit value other than exactly "metric" gives the miles label. For example,
				// "imperial" gives "( miles )".
				if (AppConfig.unitSystem.equals("metric")) {
					depth.setTitle(preference.getContext().getString(R.string.earthquake_depth) + "( Km )");
				} else {
					depth.setTitle(preference.getContext().getString(R.string.earthquake_depth) + "( miles )");
				}
			}

			// Same handling as the primary depth mode, for the secondary pair. Here the value goes
			// into AppConfig.platformCode.
			if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.depth_mode_key_secondary))) {

				if (stringValue.equals("and")) {
					preference.setSummary("And");
				} else {
					preference.setSummary("Or");
				}

				AppConfig.platformCode = stringValue;
			}

			// Same labelling as the primary depth, applied to depthSecondary's title.
			if (preference.getKey().equals(preference.getContext().getResources().getString(R.string.earthquake_depth_key_secondary))) {
				if (stringValue.equals("")) {
					preference.setSummary("Any depth");
				}
				if (AppConfig.unitSystem.equals("metric")) {
					depthSecondary.setTitle(preference.getContext().getString(R.string.earthquake_depth) + "( Km )");
				} else {
					depthSecondary.setTitle(preference.getContext().getString(R.string.earthquake_depth) + "( miles )");
				}
			}

			// Returning true lets the framework store the new value for every path that did not
			// return false earlier.
			return true;
		}

	};

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 *
	 * @see #summaryUpdateListener
	 */
	private static void bindSummaryListener(Preference preference) {
		// The listener is installed first so that later user changes go through it. It is then
		// called once by hand with the stored value, so the summary is correct as soon as the
		// fragment is created.
		preference.setOnPreferenceChangeListener(summaryUpdateListener);

		// This initial call also runs the listener's side effects: AppConfig updates, title
		// changes, and syncListPreferences for the level lists, which may show an adjustment
		// dialog while the fragment is being created.
		summaryUpdateListener.onPreferenceChange(preference,
				PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
	}

	/**
	 * Keeps the secondary and filter list preferences at or above the entry
	 * index of the primary one, and tells the user when a value was raised.
	 *
	 * @param primary ListPreference primary setting
	 * @param secondary ListPreference secondary setting
	 * @param filter ListPreference filter setting
	 * @param clicked Preference clicked to cause all this
	 * @param emoji String inserted into the adjustment message
	 * @return boolean true if the secondary or filter settings have been
	 * raised to match the primary setting
	 */
	public static boolean syncListPreferences(ListPreference primary,
											  ListPreference secondary,
											  ListPreference filter,
											  Preference clicked,
											  String emoji) {

		// triggeredListener is returned to the caller. sLow and fLow record which of the two
		// dependent lists were raised, and they choose the message text.
		boolean triggeredListener = false;
		boolean sLow = false;
		boolean fLow = false;

		// Returns false without touching any summary when one of the lists has not been looked up
		// yet.
		if (primary == null || secondary == null || filter == null) {
			return false;
		}

		// Each index is the entry position of the list's current value, or -1 when the value is
		// not found.
		int pIndx = primary.findIndexOfValue(primary.getValue());
		int sIndx = secondary.findIndexOfValue(secondary.getValue());
		int fIndx = filter.findIndexOfValue(filter.getValue());

		// Update the secondary and filter settings to be equal to or
		// greater than the primary setting
		if (pIndx > sIndx || pIndx > fIndx || pIndx == 0) {

			// Stays empty unless a dependent list is raised. An empty string means no dialog is
			// shown.
			String prefAlertString = "";

			// Primary at index 0 moves both dependent lists to index 0 as well. No message is
			// shown and the flags stay false. For example, p=0, s=3, f=2 becomes s=0, f=0.
			if (pIndx == 0) {

				secondary.setValueIndex(pIndx);
				filter.setValueIndex(pIndx);

			} else {

				// A dependent list already at index 0 is left alone even when it is below the
				// primary. For example, p=2, s=1, f=3 raises s to 2 and leaves f at 3. With p=2,
				// s=0, neither list changes.
				if (sIndx != 0 && pIndx > sIndx) {
					secondary.setValueIndex(pIndx);
					sLow = true;
					triggeredListener = true;
				}

				if (fIndx != 0 && pIndx > fIndx) {
					filter.setValueIndex(pIndx);
					fLow = true;
					triggeredListener = true;
				}

				// The message names both lists, only the secondary, or only the filter, according
				// to which ones were raised.
				if (sLow && fLow) {
					prefAlertString = clicked.getContext().getString(R.string.both_pref_adjusted);
				} else if (sLow) {
					prefAlertString = clicked.getContext().getString(R.string.secondary_pref_adjusted);
				} else if (fLow) {
					prefAlertString = clicked.getContext().getString(R.string.filter_pref_adjusted);
				}

			}

			if (!prefAlertString.equals("")) {
				androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(
						new ContextThemeWrapper(clicked.getContext(), R.style.AlertDialogTheme));

				// The message is the adjustment text, the emoji, prefs_msg1, the emoji,
				// prefs_msg2, and then prefs_msg3 followed by the primary's current entry label.
				dialogBuilder.setTitle(clicked.getContext().getString(R.string.alert))
						.setMessage(prefAlertString.toString() + " " + emoji
								+ " " + clicked.getContext().getString(R.string.prefs_msg1) + " " + emoji
								+ " " + clicked.getContext().getString(R.string.prefs_msg2) + ". "
								+ clicked.getContext().getString(R.string.prefs_msg3) + " " + primary.getEntry().toString())
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				androidx.appcompat.app.AlertDialog alert = dialogBuilder.setIcon(android.R.drawable.ic_dialog_info)
						.create();
				alert.show();
			}
		}

		// Summaries are refreshed from the current entries whether or not anything was changed.
		primary.setSummary(primary.getEntry());
		secondary.setSummary(secondary.getEntry());
		filter.setSummary(filter.getEntry());

		// True when at least one dependent list was raised. Moving lists to index 0 because the
		// primary is 0 does not count.
		return triggeredListener;
	}

	/**
	 * The alert-level lists are enabled when any of the three checkboxes is checked. The
	 * platform-level lists also need a user location, and a latitude and longitude of exactly 0
	 * count as no location. The alert-mode lists follow strongerNearby alone. The static list fields must be
	 * assigned before this is called.
	 */
	private static void updateAlertPreferenceState(final CheckBoxPreference majorQuake, final CheckBoxPreference strongerNearby, final CheckBoxPreference quakeHistory) {

		// The three level lists for the primary group are enabled whenever at least one alert
		// checkbox is checked.
		if(majorQuake.isChecked() || strongerNearby.isChecked() || quakeHistory.isChecked()) {

			alertLevelPrimary.setEnabled(true);
			alertSoundLevel.setEnabled(true);
			alertFilterPrimary.setEnabled(true);

			if (AppConfig.userLatitude != (float)0.0 || AppConfig.userLongitude != (float)0.0) {
				alertLevel.setEnabled(true);
				alertLevelSecondary.setEnabled(true);
				alertFilterLevel.setEnabled(true);
			} else {
				alertLevel.setEnabled(false);
				alertLevelSecondary.setEnabled(false);
				alertFilterLevel.setEnabled(false);
			}

			// Only the stronger-nearby checkbox controls the two alert-mode lists, regardless of
			// the other two.
			if (strongerNearby.isChecked()) {
				alertMode.setEnabled(true);
				alertModeSecondary.setEnabled(true);
			} else {
				alertMode.setEnabled(false);
				alertModeSecondary.setEnabled(false);
			}
		} else {
			if (!strongerNearby.isChecked()) {
				alertMode.setEnabled(false);
				alertModeSecondary.setEnabled(false);
			}
			alertLevelPrimary.setEnabled(false);
			alertSoundLevel.setEnabled(false);
			alertFilterPrimary.setEnabled(false);
			alertLevel.setEnabled(false);
			alertLevelSecondary.setEnabled(false);
			alertFilterLevel.setEnabled(false);
		}
	}

	/**
	 * A single pane is used whenever the screen is not large.
	 */
	private static boolean isSinglePane(Context context) {
		return !isLargeScreen(context);
	}

	/**
	 * Masks the screen-size bits out of screenLayout. Both the large and extra-large size classes
	 * compare as at least SCREENLAYOUT_SIZE_LARGE.
	 */
	private static boolean isLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Each entry is today's date rendered with one pattern, so the user picks by example. The
	 * matching entry value is the pattern itself, which is what gets stored.
	 */
	private static void setDateFormatEntries(ListPreference ldf) {

		CharSequence[] entries = {
				DateFormatter.format(new Date(), "yyyy-MM-dd"),
				DateFormatter.format(new Date(), "dd-MM-yyyy"),
				DateFormatter.format(new Date(), "dd-MMM-yyyy") };

		CharSequence[] entryvalues = { "yyyy-MM-dd", "dd-MM-yyyy", "dd-MMM-yyyy" };

		ldf.setEntries(entries);
		ldf.setDefaultValue("1");
		ldf.setEntryValues(entryvalues);
	}

	/**
	 * Same approach as the date list: the current time is shown in 24-hour and 12-hour form, and
	 * the pattern string is stored.
	 */
	private static void setTimeFormatEntries(ListPreference ltf) {

		CharSequence[] entries = {
				DateFormatter.format(new Date(), "HH:mm:ss"),
				DateFormatter.format(new Date(), "hh:mm:ss aa") };

		CharSequence[] entryvalues = { "HH:mm:ss", "hh:mm:ss aa" };

		ltf.setEntries(entries);
		ltf.setDefaultValue("0");
		ltf.setEntryValues(entryvalues);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Rejects any fragment name not recorded by onBuildHeaders, including every name while the
		// list is still empty.
		return fragmentWhitelist.contains(fragmentName);
	}

	/**
	 * Loads the preference headers on large screens and records their
	 * fragments as the valid ones.
	 */
	@Override
	public void onBuildHeaders(List<Header> target) {
		// Headers are loaded only on large screens. The whitelist is cleared first so that it
		// matches exactly the headers just loaded.
		if (!isSinglePane(this)) {
			loadHeadersFromResource(PreferenceXmlResources.pref_headers, target);
			fragmentWhitelist.clear();

			// Each header's fragment class name becomes an accepted name for isValidFragment.
			for (final Header header: target) {
				fragmentWhitelist.add(header.fragment);
			}
		}
	}

	/**
	 * The multi-pane layout is used on large screens only.
	 */
	@Override
	public boolean onIsMultiPane() {
		return (isLargeScreen(this) && !isSinglePane(this));
	}

	/**
	 * This fragment shows notification preferences.
	 */
	public static class NotificationPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The XML must be inflated before findPreference can return any of the keys used
			// below.
			addPreferencesFromResource(PreferenceXmlResources.pref_notification);

			// The static alert-list fields are assigned here, before updateAlertPreferenceState
			// and the bindSummaryListener calls at the end of onCreate, both of which use them.
			alertMode = (ListPreference) findPreference(getResources().getString(R.string.alert_mode_key));
			alertModeSecondary = (ListPreference) findPreference(getResources().getString(R.string.alert_mode_secondary_key));
			alertLevel = (ListPreference) findPreference(getResources().getString(R.string.platform_primary_level_key));
			alertLevelPrimary = (ListPreference) findPreference(getResources().getString(R.string.alert_level_key));
			alertLevelSecondary = (ListPreference) findPreference(getResources().getString(R.string.platform_secondary_level_key));
			alertSoundLevel = (ListPreference) findPreference(getResources().getString(R.string.sound_level_key));
			alertFilterLevel = (ListPreference) findPreference(getResources().getString(R.string.filter_level_key));
			alertFilterPrimary = (ListPreference) findPreference(getResources().getString(R.string.filter_level_primary_key));

			// These three checkboxes decide through updateAlertPreferenceState which alert lists
			// are enabled.
			final CheckBoxPreference cbMajor = (CheckBoxPreference) findPreference(getResources().getString(R.string.major_quake_key));
			final CheckBoxPreference cbSignificant = (CheckBoxPreference) findPreference(getResources().getString(R.string.stronger_nearby_key));
			final CheckBoxPreference cbHistory = (CheckBoxPreference) findPreference(getResources().getString(R.string.quake_history_key));

			// Tapping any of these four lists calls RefreshPreferences.setNeedsRefresh with true.
			// Only the alert-mode secondary list passes the application context instead of the
			// activity.
			alertMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference arg0) {
					RefreshPreferences.setNeedsRefresh(getActivity(), true);
					return false;
				}
			});
			alertModeSecondary.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference arg0) {
					RefreshPreferences.setNeedsRefresh(getActivity().getApplicationContext(), true);
					return false;
				}
			});
			alertLevel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference arg0) {
					RefreshPreferences.setNeedsRefresh(getActivity(), true);
					return false;
				}
			});
			alertLevelPrimary.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference arg0) {
					RefreshPreferences.setNeedsRefresh(getActivity(), true);
					return false;
				}
			});

			/**
			 * Create the entries and values for the sound level preference
			 * based on the primary alert level
			 */
			alertLevelPrimary.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {

					if (preference instanceof ListPreference) {

						final ListPreference listPreference = (ListPreference) preference;

						// Position of the chosen primary alert level, used to limit which sound
						// levels are offered.
						int selectedIndex = listPreference.findIndexOfValue(value.toString());

						ArrayList titles = new ArrayList();
						Collections.addAll(titles, getResources().getStringArray(R.array.sound_level_titles));
						ArrayList values = new ArrayList();
						Collections.addAll(values, getResources().getStringArray(R.array.sound_level_values));

						CharSequence[] newTitles = new CharSequence[titles.size()];
						CharSequence[] newValues = new CharSequence[values.size()];

						// Entry 0 is always copied, and so is every entry at or after the selected
						// index. For example, with five titles and selectedIndex 3, slots 0, 3 and
						// 4 are filled and slots 1 and 2 stay null in both arrays.
						for (int i = 0; i < titles.size(); i++) {
							if (i == 0) {
								newTitles[i] = (CharSequence) titles.get(i);
								newValues[i] = (CharSequence) values.get(i);
							} else if (i >= selectedIndex) {
								newTitles[i] = (CharSequence) titles.get(i);
								newValues[i] = (CharSequence) values.get(i);
							}
						}

						alertSoundLevel.setEntries(newTitles);
						alertSoundLevel.setEntryValues(newValues);

					}

					// Returns false, so the framework does not store the value passed to this
					// listener.
					return false;
				}
			});

			// Applies the enabled state once from the saved checkbox values. The click listeners
			// below keep it current afterwards.
			updateAlertPreferenceState(cbMajor, cbSignificant, cbHistory);

			// Each checkbox recomputes the whole state from all three boxes, because enabling
			// depends on any of them being checked.
			cbSignificant.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					updateAlertPreferenceState(cbMajor, cbSignificant, cbHistory);
					return false;
				}

			});
			cbMajor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					updateAlertPreferenceState(cbMajor, cbSignificant, cbHistory);
					return false;
				}

			});
			cbHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					updateAlertPreferenceState(cbMajor, cbSignificant, cbHistory);
					return false;
				}
			});

			/*
			On Android O and later, tapping a ringtone preference opens the
			settings of the matching notification channel, creating the channel
			first if it does not exist yet.
			 */
			RingtonePreference ringtonePrefOne = null;
			RingtonePreference ringtonePrefTwo = null;
			RingtonePreference ringtonePrefThree = null;

			// RingtonePreference objects are looked up only before Android O. From O onward these
			// entries open the notification channel settings instead, and the variables stay null.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				ringtonePrefOne = (RingtonePreference) findPreference(getResources().getString(R.string.alert_ringtone_low_key));
				ringtonePrefTwo = (RingtonePreference) findPreference(getResources().getString(R.string.alert_ringtone_moderate_key));
				ringtonePrefThree = (RingtonePreference) findPreference(getResources().getString(R.string.alert_ringtone_major_key));
			}

			// Final copies so the anonymous click listeners below can capture them.
			final RingtonePreference ringtonePrefOneBase = ringtonePrefOne;
			final RingtonePreference ringtonePrefTwoBase = ringtonePrefTwo;
			final RingtonePreference ringtonePrefThreeBase = ringtonePrefThree;

			findPreference(getResources().getString(R.string.alert_ringtone_low_key))
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					// Nothing happens on older versions apart from returning true.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

						NotificationManager notificationManager = (NotificationManager)
								getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
						// The channel with this ID is looked up first. getNotificationChannel
						// returns null when the app has not created it yet.
						NotificationChannel lowPriorityChannel = notificationManager
								.getNotificationChannel("0_49earthquakes");

						if (lowPriorityChannel == null) {

							// A channel is created only when missing, using the sound URI from
							// AppConfig.markerUriOne. Once a channel exists, Android lets the
							// user, not the app, change its sound.
							Uri alertSound = Uri.parse(AppConfig.markerUriOne);

							if (null != alertSound) {

								String channelName = getResources().
										getString(R.string.moderate_quakes_setting);


								// High importance with vibration turned off. The two other
								// channels below are built the same way but with vibration on.
								lowPriorityChannel = new NotificationChannel(
										"0_49earthquakes", channelName, NotificationManager.IMPORTANCE_HIGH);

								lowPriorityChannel.setDescription("Earthquake Alerts");
								lowPriorityChannel.enableVibration(false);
								lowPriorityChannel.setSound(
										alertSound,
										new AudioAttributes.Builder()
												.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
												.setUsage(AudioAttributes.USAGE_NOTIFICATION)
												.build());

								NotificationManagerCompat notificationManagerCompat =
										NotificationManagerCompat.from(getActivity().getApplicationContext());
								notificationManagerCompat.createNotificationChannel(lowPriorityChannel);
							}
						}

						// Opens the system settings page for this channel, which requires the
						// channel to exist. That is why it is created first when missing.
						if (null != lowPriorityChannel) {
							Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
							intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
							intent.putExtra(Settings.EXTRA_CHANNEL_ID, lowPriorityChannel.getId());
							startActivity(intent);
						}
					}

					// Returns true on every Android version.
					return true;
				}
			});

			// Same flow as the low channel, using the "5_69earthquakes" ID, AppConfig.markerUriTwo
			// and vibration enabled.
			findPreference(getResources().getString(R.string.alert_ringtone_moderate_key))
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

						NotificationManager notificationManager = (NotificationManager)
								getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
						NotificationChannel moderatePriorityChannel = notificationManager
								.getNotificationChannel("5_69earthquakes");

						if (null == moderatePriorityChannel) {
							Uri alertSound = Uri.parse(AppConfig.markerUriTwo);

							if (null != alertSound) {

								String channelName = getResources().
										getString(R.string.major_quakes_setting);


								moderatePriorityChannel = new NotificationChannel(
										"5_69earthquakes", channelName, NotificationManager.IMPORTANCE_HIGH);

								moderatePriorityChannel.setDescription("Earthquake Alerts");
								moderatePriorityChannel.enableVibration(true);
								moderatePriorityChannel.setSound(
										alertSound,
										new AudioAttributes.Builder()
												.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
												.setUsage(AudioAttributes.USAGE_NOTIFICATION)
												.build());

								NotificationManagerCompat notificationManagerCompat =
										NotificationManagerCompat.from(getActivity().getApplicationContext());
								notificationManagerCompat.createNotificationChannel(moderatePriorityChannel);
							}
						}

						if (null != moderatePriorityChannel) {
							Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
							intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
							intent.putExtra(Settings.EXTRA_CHANNEL_ID, moderatePriorityChannel.getId());
							startActivity(intent);
						}

					}

					return true;
				}
			});

			// Same flow again, using the "up7earthquakes" ID, AppConfig.markerUriThree and the
			// prefs_8_category string as the channel name.
			findPreference(getResources().getString(R.string.alert_ringtone_major_key))
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

						NotificationManager notificationManager = (NotificationManager)
								getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
						NotificationChannel importantPriorityChannel = notificationManager
								.getNotificationChannel("up7earthquakes");

						if (null == importantPriorityChannel) {
							Uri alertSound = Uri.parse(AppConfig.markerUriThree);

							if (null != alertSound) {
								String channelName = getResources().
										getString(R.string.prefs_8_category);


								importantPriorityChannel = new NotificationChannel(
										"up7earthquakes", channelName, NotificationManager.IMPORTANCE_HIGH);

								importantPriorityChannel.setDescription("Earthquake Alerts");
								importantPriorityChannel.enableVibration(true);
								importantPriorityChannel.setSound(
										alertSound,
										new AudioAttributes.Builder()
												.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
												.setUsage(AudioAttributes.USAGE_NOTIFICATION)
												.build());

								NotificationManagerCompat notificationManagerCompat =
										NotificationManagerCompat.from(getActivity().getApplicationContext());
								notificationManagerCompat.createNotificationChannel(importantPriorityChannel);
							}
						}

						if (null != importantPriorityChannel) {
							Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
							intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
							intent.putExtra(Settings.EXTRA_CHANNEL_ID, importantPriorityChannel.getId());
							startActivity(intent);
						}

					}

					return true;
				}
			});

			// Resets alert sounds. The method depends on the Android version, because before O the
			// sound is a stored preference and from O onward it belongs to the channel.
			findPreference("button_ringtone_default")
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					// Only ringtonePrefOneBase is null-checked. The other two are used on the
					// assumption that all three were found together.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

						if (ringtonePrefOneBase != null) {

							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
									getActivity().getApplicationContext());
							// Each key is cleared to an empty string, which summaryUpdateListener
							// shows as "App default". The summaries are also set directly so they
							// update at once.
							sp.edit().putString(getResources().getString(R.string.alert_ringtone_low_key),
									"").apply();
							ringtonePrefOneBase.setSummary("App default");

							sp.edit().putString(getResources().getString(R.string.alert_ringtone_moderate_key),
									"").apply();
							ringtonePrefTwoBase.setSummary("App default");

							sp.edit().putString(getResources().getString(R.string.alert_ringtone_major_key),
									"").apply();
							ringtonePrefThreeBase.setSummary("App default");
						}
					} else {

						// Deleting the three channels means the next tap on a sound entry
						// recreates them with the sounds from AppConfig, because app code cannot
						// change the sound of an existing channel.
						NotificationManager notificationManager = (NotificationManager)
								getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

						notificationManager.deleteNotificationChannel("0_49earthquakes");
						notificationManager.deleteNotificationChannel("5_69earthquakes");
						notificationManager.deleteNotificationChannel("up7earthquakes");
					}
						
						// The confirmation toast is shown on every version.
						Toast.makeText(getActivity().getApplicationContext(),
								getString(R.string.restored_def_ringtones), Toast.LENGTH_SHORT).show();
						
					return true;
				}
			});

			// Ringtone summaries are bound only where RingtonePreference objects are in use,
			// before O.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				bindSummaryListener(findPreference(getResources().getString(R.string.alert_ringtone_low_key)));
				bindSummaryListener(findPreference(getResources().getString(R.string.alert_ringtone_moderate_key)));
				bindSummaryListener(findPreference(getResources().getString(R.string.alert_ringtone_major_key)));
			}

			// Binding the level lists runs summaryUpdateListener once per list, which runs
			// syncListPreferences for both groups using the static fields assigned above.
			bindSummaryListener(findPreference(getResources().getString(R.string.alert_mode_key)));
			bindSummaryListener(findPreference(getResources().getString(R.string.alert_mode_secondary_key)));
			bindSummaryListener(findPreference(getResources().getString(R.string.platform_primary_level_key)));
			bindSummaryListener(findPreference(getResources().getString(R.string.alert_level_key)));
			bindSummaryListener(findPreference(getResources().getString(R.string.platform_secondary_level_key)));
			bindSummaryListener(findPreference(getResources().getString(R.string.sound_level_key)));
			bindSummaryListener(findPreference(getResources().getString(R.string.filter_level_key)));
			bindSummaryListener(findPreference(getResources().getString(R.string.filter_level_primary_key)));
		}
	}

	/**
	 * This fragment shows the magnitude and depth alert preferences.
	 */
	public static class AlertsPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Inflates the alert XML, then assigns the static depth and magnitude fields before
			// any listener or binding that reads them.
			addPreferencesFromResource(PreferenceXmlResources.pref_alerts);

			final ListPreference depthMode = (ListPreference) findPreference(
					getResources().getString(R.string.depth_mode_key));
			final ListPreference depthModeSecondary = (ListPreference) findPreference(
					getResources().getString(R.string.depth_mode_key_secondary));
			// depth must be set before the depth-mode bindings at the end of onCreate, because
			// summaryUpdateListener reads its text to decide whether to show the missing-depth
			// dialog.
			depth = (EditTextPreference) findPreference(
					getResources().getString(R.string.earthquake_depth_key));
			depthSecondary =
					(EditTextPreference) findPreference(
							getResources().getString(R.string.earthquake_depth_key_secondary));
			minMagnitude = (EditTextPreference) findPreference(
					getResources().getString(R.string.min_magnitude_key));

			final Preference defaultsButton = findPreference("button_proxy_default");

			// As in the notification fragment, the magnitude and depth ringtone preferences are
			// looked up only before Android O and stay null otherwise.
			RingtonePreference ringtonePrefMag = null;
			RingtonePreference ringtonePrefDep = null;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				ringtonePrefMag = (RingtonePreference) findPreference(getResources().getString(
						R.string.magnitude_alert_ringtone_key));
				ringtonePrefDep = (RingtonePreference) findPreference(getResources().getString(
						R.string.depth_alert_ringtone_key));
			}

			final RingtonePreference ringtonePrefMagBase = ringtonePrefMag;
			final RingtonePreference ringtonePrefDepBase = ringtonePrefDep;

			// This looks up the same key as depth. Its EditText is checked on every keystroke.
			final EditTextPreference etp = (EditTextPreference) findPreference(
					getResources().getString(R.string.earthquake_depth_key));

			final EditText editText = etp.getEditText();

			// Validates the depth field while the user types. It shows an error and turns the
			// dialog's OK button on or off, so an invalid depth cannot be confirmed.
			editText.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {

					if (!s.toString().equals("")) {

						try {
							// Any parseable number up to 900 is accepted. For example, "12.5"
							// enables OK, "950" shows "Too deep" and disables it, and "abc" throws
							// NumberFormatException and goes to the catch below.
							double textValue = Double.parseDouble(s.toString());

							if (textValue > 900) {
								editText.setError("Too deep");
								// getDialog returns null until the dialog has been shown, so each
								// button change is guarded.
								AlertDialog d = (AlertDialog) depth.getDialog();

								if (null != d) {
									Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
									okButton.setEnabled(false);
								}
							} else {
								AlertDialog d = (AlertDialog) depth.getDialog();

								if (null != d) {
									Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
									okButton.setEnabled(true);
								}
							}

						} catch (NumberFormatException ex) {
							// Non-numeric text, such as a lone "-" or ".", shows the depth_value
							// error and disables OK.
							editText.setError(getString(R.string.depth_value));
							AlertDialog d = (AlertDialog) depth.getDialog();

							if (null != d) {
								Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
								okButton.setEnabled(false);
							}
						}
					} else {

						// An empty depth is allowed only while the depth mode is not "or". In "or"
						// mode a depth value is required, so OK is disabled.
						if (depthMode.getValue().equals("or")) {
							editText.setError(getString(R.string.depth_value_requirement));
							AlertDialog d = (AlertDialog) depth.getDialog();

							if (null != d) {
								Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
								okButton.setEnabled(false);
							}
						} else {
							AlertDialog d = (AlertDialog) depth.getDialog();

							if (null != d) {
								d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
							}
						}
					}
				}
			});

			final EditTextPreference mn = (EditTextPreference) findPreference(
					getResources().getString(R.string.min_magnitude_key));

			final EditText minMag = mn.getEditText();

			// Validates the minimum magnitude with the same pattern as depth, but with a limit of
			// 35. An empty field is always rejected.
			minMag.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {

					if (!s.toString().equals("")) {

						try {
							double textValue = Double.parseDouble(s.toString());

							// For example, "36" disables OK. "7.5" clears the error and enables
							// it.
							if (textValue > 35) {
								minMag.setError(getString(R.string.magnitude_value));
								AlertDialog d = (AlertDialog) minMagnitude.getDialog();

								if (null != d) {
									Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
									okButton.setEnabled(false);
								}
							} else {
								minMag.setError(null);
								AlertDialog d = (AlertDialog) minMagnitude.getDialog();

								if (null != d) {
									Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
									okButton.setEnabled(true);
								}
							}

						} catch (NumberFormatException ex) {
							minMag.setError(getString(R.string.depth_value));
							AlertDialog d = (AlertDialog) minMagnitude.getDialog();

							if (null != d) {
								Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
								okButton.setEnabled(false);
							}
						}
					} else {
						// Unlike depth, the magnitude cannot be left empty in any mode.
						minMag.setError(getString(R.string.mag_value_required));
						AlertDialog d = (AlertDialog) minMagnitude.getDialog();

						if (null != d) {
							Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
							okButton.setEnabled(false);
						}
					}
				}
			});

			final CheckBoxPreference showOnMapPrimary = (CheckBoxPreference) findPreference(getResources().getString(
					R.string.override_name_sources_key));

			final CheckBoxPreference alertOnMagnitude = (CheckBoxPreference) findPreference(
					getResources().getString(R.string.enable_alert_key));


			// The five primary alert controls follow the checkbox's state after the click.
			alertOnMagnitude.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					minMagnitude.setEnabled(alertOnMagnitude.isChecked());
					depth.setEnabled(alertOnMagnitude.isChecked());
					depthMode.setEnabled(alertOnMagnitude.isChecked());
					showOnMapPrimary.setEnabled(alertOnMagnitude.isChecked());
					defaultsButton.setEnabled(alertOnMagnitude.isChecked());

					return false;
				}
			});

			// Restores the primary alert defaults: minimum magnitude 3.0, any depth, the first
			// depth-mode entry, and show-on-map checked. The summaries are set directly alongside
			// the stored values.
			defaultsButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					minMagnitude.setText("3.0");
					minMagnitude.setSummary("3.0");
					depth.setText("");
					depth.setSummary("Any depth");
					depthMode.setValueIndex(0);
					showOnMapPrimary.setChecked(true);

					// Clears the stored magnitude ringtone only before O, where the
					// RingtonePreference exists. An empty string means the app default.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && ringtonePrefMagBase != null) {

						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
								getActivity().getApplicationContext());
						sp.edit().putString(getResources().getString(R.string.magnitude_alert_ringtone_key),
								"").apply();
						ringtonePrefMagBase.setSummary(getString(R.string.app_default));
					}
						Toast.makeText(getActivity().getApplicationContext(), "Defaults settings loaded",
								Toast.LENGTH_SHORT).show();
						
					return true;
				}
			});
			
			// minMagnitudeSecondary is looked up by max_magnitude_key and stored in the static
			// field that the secondary magnitude watcher below uses.
			minMagnitudeSecondary = (EditTextPreference) findPreference(
					getResources().getString(R.string.max_magnitude_key));

			final Preference defaultsButton2 = findPreference("button_magnitude_default");
			final CheckBoxPreference showOnMapSecondary = (CheckBoxPreference) findPreference(getResources().getString(
					R.string.notification_mag_key));
			
			final CheckBoxPreference alertOnSecondary = (CheckBoxPreference) findPreference(
					getResources().getString(R.string.notification_max_mag_key));


			// The secondary alert controls follow this checkbox's state after the click.
			alertOnSecondary.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					minMagnitudeSecondary.setEnabled(alertOnSecondary.isChecked());
					depthSecondary.setEnabled(alertOnSecondary.isChecked());
					depthModeSecondary.setEnabled(alertOnSecondary.isChecked());
					defaultsButton2.setEnabled(alertOnSecondary.isChecked());
					showOnMapSecondary.setEnabled(alertOnSecondary.isChecked());

					return true;
				}
			});

			final EditTextPreference dsc = (EditTextPreference) findPreference(
					getResources().getString(R.string.earthquake_depth_key_secondary));

			final EditText editTextDepthSecondary = dsc.getEditText();

			// Same depth rules as the primary field: above 900 or non-numeric is rejected, and
			// empty is rejected only while the secondary depth mode is "or".
			editTextDepthSecondary.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {

					if (!s.toString().equals("")) {

						try {
							double textValue = Double.parseDouble(s.toString());

							if (textValue > 900) {
								editTextDepthSecondary.setError("Too deep");
								AlertDialog d = (AlertDialog) depthSecondary.getDialog();

								if (null != d) {
									Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
									okButton.setEnabled(false);
								}
							} else {
								AlertDialog d = (AlertDialog) depthSecondary.getDialog();

								if (null != d) {
									Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
									okButton.setEnabled(true);
								}
							}

						} catch (NumberFormatException ex) {
							editTextDepthSecondary.setError(getString(R.string.depth_value));
							AlertDialog d = (AlertDialog) depthSecondary.getDialog();

							if (null != d) {
								Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
								okButton.setEnabled(false);
							}
						}
					} else {

						if (depthModeSecondary.getValue().equals("or")) {
							editTextDepthSecondary.setError(getString(R.string.depth_value_requirement));
							AlertDialog d = (AlertDialog) depthSecondary.getDialog();

							if (null != d) {
								Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
								okButton.setEnabled(false);
							}
						} else {
							AlertDialog d = (AlertDialog) depthSecondary.getDialog();

							if (null != d) {
								d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
							}
						}
					}
				}
			});

			// Clear any previous input error when a depth dialog is opened
			depthSecondary.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				// Clears any error left from the last edit, so a dialog that is reopened does not
				// show an old message.
				public boolean onPreferenceClick(Preference arg0) {
					editTextDepthSecondary.setError(null);
					return false;
				}
			});

			depth.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference arg0) {
					editText.setError(null);
					return false;
				}
			});

			final EditTextPreference minMagSecondaryPref = (EditTextPreference) findPreference(
					getResources().getString(R.string.max_magnitude_key));

			final EditText minMagSecondaryText = minMagSecondaryPref.getEditText();

			// Same magnitude rules as the primary field: above 35, non-numeric or empty disables
			// OK.
			minMagSecondaryText.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {

					if (!s.toString().equals("")) {

						try {
							double textValue = Double.parseDouble(s.toString());

							if (textValue > 35) {
								minMagSecondaryText.setError(getString(R.string.magnitude_value));
								AlertDialog d = (AlertDialog) minMagnitudeSecondary.getDialog();

								if (null != d) {
									Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
									okButton.setEnabled(false);
								}
							} else {
								minMagSecondaryText.setError(null);
								AlertDialog d = (AlertDialog) minMagnitudeSecondary.getDialog();

								if (null != d) {
									Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
									okButton.setEnabled(true);
								}
							}

						} catch (NumberFormatException ex) {
							minMagSecondaryText.setError(getString(R.string.depth_value));
							AlertDialog d = (AlertDialog) minMagnitudeSecondary.getDialog();

							if (null != d) {
								Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
								okButton.setEnabled(false);
							}
						}
					} else {
						minMagSecondaryText.setError(getString(R.string.mag_value_required));
						AlertDialog d = (AlertDialog) minMagnitudeSecondary.getDialog();

						if (null != d) {
							Button okButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
							okButton.setEnabled(false);
						}
					}
				}
			});

			// Restores the secondary defaults: magnitude 5.5, the first depth-mode entry, any
			// depth, and show-on-map checked.
			defaultsButton2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					minMagnitudeSecondary.setText("5.5");
					minMagnitudeSecondary.setSummary("5.5");
					depthModeSecondary.setValueIndex(0);
					depthSecondary.setText("");
					depthSecondary.setSummary("Any depth");
					showOnMapSecondary.setChecked(true);

					// Before O, the depth ringtone is also cleared to empty, which means the app
					// default.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && ringtonePrefDepBase != null) {

						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
								getActivity().getApplicationContext());
						sp.edit().putString(getResources().getString(R.string.depth_alert_ringtone_key),
								"").apply();
						ringtonePrefDepBase.setSummary(getString(R.string.app_default));
					}
					
					Toast.makeText(getActivity().getApplicationContext(), "Defaults settings loaded",
							Toast.LENGTH_SHORT).show();
						
					return true;
				}
			});

			Preference cacheButton = findPreference("button_clear_history");
			cacheButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Sets AppConfig.isDebug to true and shows "History cleared". onPostCreate
					// sets the flag back to false each time the activity is created.
					AppConfig.isDebug = true;
					Toast.makeText(getActivity().getApplicationContext(), "History cleared",
							Toast.LENGTH_SHORT).show();

					return true;
				}
			});

			// Binding runs only after depth and depthSecondary are assigned, because the
			// depth-mode calls read their text during this first pass.
			bindSummaryListener(findPreference(getResources().getString(R.string.min_magnitude_key)));
			bindSummaryListener(findPreference(getResources().getString(R.string.earthquake_depth_key)));
			bindSummaryListener(findPreference(getResources().getString(R.string.depth_mode_key)));
			bindSummaryListener(findPreference(getResources().getString(R.string.earthquake_depth_key_secondary)));
			bindSummaryListener(findPreference(getResources().getString(R.string.depth_mode_key_secondary)));
			bindSummaryListener(findPreference(getResources().getString(R.string.max_magnitude_key)));

			// Ringtone summaries are bound only before O, matching the version check on the
			// lookups above.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				bindSummaryListener(
						findPreference(getResources().getString(R.string.magnitude_alert_ringtone_key)));
				bindSummaryListener(
						findPreference(getResources().getString(R.string.depth_alert_ringtone_key)));
			}
		}
	}

	/**
	 * This fragment shows the general display, time range and map
	 * preferences.
	 */
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(PreferenceXmlResources.pref_general);
			
			// unitsPreference is assigned before the map-style binding below, because that branch
			// of summaryUpdateListener writes its summary.
			unitsPreference = (ListPreference) findPreference(getResources().getString(R.string.key_pref_units));

			final ListPreference ldf = (ListPreference) findPreference(getResources().getString(R.string.key_date_format));
			// Fills in the date format entries before binding, so the first summary call can find
			// the stored pattern among the entry values.
			setDateFormatEntries(ldf);

			ldf.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The entries are rebuilt on every click, so the sample dates show the current
					// date each time the list opens.
					setDateFormatEntries(ldf);
					return false;
				}
			});

			final ListPreference ltf = (ListPreference) findPreference(getResources().getString(R.string.time_format));
			setTimeFormatEntries(ltf);

			ltf.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					setTimeFormatEntries(ltf);
					return false;
				}
			});

			// Makes AppConfig.unitSystem match the stored units value when they differ. Binding
			// the units preference below sets it once more.
			if (unitsPreference != null && !(AppConfig.unitSystem.equals(unitsPreference.getValue()))) {
				AppConfig.unitSystem = unitsPreference.getValue();
			}


			final TimePreference primaryTimePref = (TimePreference) findPreference(getResources().getString(
					R.string.earthquake_time_primary_key));
			final TimePreference secondaryTimePref = (TimePreference) findPreference(getResources()
					.getString(R.string.earthquake_time_secondary_key));
			final Preference timeRangeButton = findPreference(getResources().getString(R.string.custom_time_range_key));
			final CheckBoxPreference customTimeShortDuration = (CheckBoxPreference) findPreference(
					getResources().getString(R.string.custom_time_short_duration_key));
			final CheckBoxPreference customTimeLargeDuration = (CheckBoxPreference) findPreference(
					getResources().getString(R.string.custom_time_large_duration_key));
			final CheckBoxPreference customTimePeriod = (CheckBoxPreference) findPreference(
					getResources().getString(R.string.enable_custom_range_key));

			// The custom range controls follow the checkbox. When the box is checked and either
			// bound is still 0L in AppConfig, that bound is set to the current time.
			customTimePeriod.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference arg0) {

					primaryTimePref.setEnabled(customTimePeriod.isChecked());
					secondaryTimePref.setEnabled(customTimePeriod.isChecked());
					timeRangeButton.setEnabled(customTimePeriod.isChecked());
					customTimeShortDuration.setEnabled(customTimePeriod.isChecked());
					customTimeLargeDuration.setEnabled(customTimePeriod.isChecked());

					// When the custom time range is enabled, unset bounds
					// start at the current time.
					if (customTimePeriod.isChecked() && (AppConfig.lastSyncTime == 0L
							|| AppConfig.lastFetchTime == 0L)) {
						// One Calendar instance supplies the time for both bounds, so a start and
						// end set together get the same millisecond value.
						Calendar calendar = new GregorianCalendar();

						if (AppConfig.lastSyncTime == 0L) {
							primaryTimePref.setTime(calendar.getTimeInMillis());
						}

						if (AppConfig.lastFetchTime == 0L) {
							secondaryTimePref.setTime(calendar.getTimeInMillis());
						}
					}

					return false;
				}
			});

			// Applies the enabled state once at creation from the saved checkbox value. The
			// listener above handles later clicks only.
			primaryTimePref.setEnabled(customTimePeriod.isChecked());
			secondaryTimePref.setEnabled(customTimePeriod.isChecked());
			timeRangeButton.setEnabled(customTimePeriod.isChecked());
			customTimeShortDuration.setEnabled(customTimePeriod.isChecked());
			customTimeLargeDuration.setEnabled(customTimePeriod.isChecked());

			MapPreference mapPrefs = (MapPreference) findPreference(getResources().getString(R.string.map_style_key));
			// Fills in the map-style summary directly. Binding the same key below calls
			// MapPreference.updateSummary again through summaryUpdateListener.
			MapPreference.updateSummary(mapPrefs, getActivity());

			// Units are bound before the map style, so AppConfig.unitSystem has already been
			// updated when the map branch copies it into the units summary.
			bindSummaryListener(findPreference(getResources().getString(R.string.key_pref_units)));
			bindSummaryListener(findPreference(getResources().getString(R.string.key_date_format)));
			bindSummaryListener(findPreference(getResources().getString(R.string.time_format)));
			bindSummaryListener(findPreference(getResources().getString(R.string.key_earthquake_time_min)));
			bindSummaryListener(findPreference(getResources().getString(R.string.key_earthquake_time_max)));
			bindSummaryListener(findPreference(getResources().getString(R.string.key_earthquake_time_start)));
			bindSummaryListener(findPreference(getResources().getString(R.string.key_earthquake_time_end)));
			bindSummaryListener(findPreference(getResources().getString(R.string.map_style_key)));
		}
	}

	/**
	 * This fragment shows the voice alert preferences.
	 */
	public static class VoicePreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Inflates the voice options. These checkboxes are enabled or disabled together
			// according to the voiceAlerts checkbox.
			addPreferencesFromResource(PreferenceXmlResources.pref_voice);

			final CheckBoxPreference voiceInterval = (CheckBoxPreference) findPreference(
					getResources().getString(R.string.platform_interval_key));
			final CheckBoxPreference voiceDepth = (CheckBoxPreference) findPreference(
					getResources().getString(R.string.platform_depth_key));
			final CheckBoxPreference voiceLeftCode = (CheckBoxPreference) findPreference(
					getResources().getString(R.string.platform_left_code_key));
			final CheckBoxPreference voiceLeftName = (CheckBoxPreference) findPreference(
					getResources().getString(R.string.platform_left_name_key));
			final CheckBoxPreference voiceRightCode = (CheckBoxPreference) findPreference(
					getResources().getString(R.string.platform_right_code_key));
			final CheckBoxPreference voiceAlerts = (CheckBoxPreference) findPreference(
					getResources().getString(R.string.gas_pump_alerts_key));

			// After a click, the five voice detail checkboxes follow the voiceAlerts checkbox.
			voiceAlerts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference arg0) {
					voiceLeftName.setEnabled(voiceAlerts.isChecked());
					voiceLeftCode.setEnabled(voiceAlerts.isChecked());
					voiceDepth.setEnabled(voiceAlerts.isChecked());
					voiceInterval.setEnabled(voiceAlerts.isChecked());
					voiceRightCode.setEnabled(voiceAlerts.isChecked());
					return true;
				}
			});

			// The initial state comes from AppConfig.isVoiceEnabled. Later clicks follow the
			// checkbox itself.
			voiceLeftName.setEnabled(AppConfig.isVoiceEnabled);
			voiceLeftCode.setEnabled(AppConfig.isVoiceEnabled);
			voiceDepth.setEnabled(AppConfig.isVoiceEnabled);
			voiceInterval.setEnabled(AppConfig.isVoiceEnabled);
			voiceRightCode.setEnabled(AppConfig.isVoiceEnabled);
		}
		
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Resets AppConfig.isDebug each time the activity is created. The clear-history button in
		// AlertsPreferenceFragment sets it to true.
		AppConfig.isDebug = false;
	}
	
}
