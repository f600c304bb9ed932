/*
 * Shows the voice preference fragment as the whole content of its own preference screen.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.bravotro.android.earthquakestracker.SettingsActivity;

/**
 * Voice alert settings screen, opened from the settings panel: SettingsActivity's
 * VoicePreferenceFragment on its own.
 */
public class SettingsVoice extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // replace, not add, so after a recreation the restored fragment is swapped out rather than
        // stacked.
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new SettingsActivity.VoicePreferenceFragment()).commit();
    }
}
