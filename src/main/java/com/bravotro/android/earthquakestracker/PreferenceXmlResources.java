/*
 * Preference-screen XML ids. pref_alerts and alertsPreferences name the same file, while
 * pref_general and generalPreferences name two different files.
 */
package com.bravotro.android.earthquakestracker;

// Resource identifiers, each naming its R resource
public final class PreferenceXmlResources {
    public static final int pref_headers = R.xml.pref_headers;
    public static final int pref_notification = R.xml.pref_notification;
    public static final int pref_alerts = R.xml.alerts_preferences;
    public static final int pref_general = R.xml.pref_general;
    public static final int pref_voice = R.xml.pref_voice;
    public static final int alertsPreferences = R.xml.alerts_preferences;
    public static final int generalPreferences = R.xml.general_preferences;
}
