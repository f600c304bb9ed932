/*
 * Shows the notification preference fragment as the whole content of its own preference screen.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.bravotro.android.earthquakestracker.SettingsActivity;

/**
 * Notification settings screen, opened from the settings panel: SettingsActivity's
 * NotificationPreferenceFragment on its own.
 */
public class SettingsNotification extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // replace, not add, so after a recreation the restored fragment is swapped out rather than
        // stacked under a new one.
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new SettingsActivity.NotificationPreferenceFragment()).commit();
    }
}
