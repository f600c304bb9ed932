/*
 * Launch screen that runs the inherited startup checks when created. When onStartupReady is
 * called, it opens EqMainActivityPro only if the EULA preference is true and EqMainActivity
 * reports that consent was given. Otherwise it shows the missed-steps message and stays on this
 * screen.
 */
package com.bravotro.android.earthquakestracker.pro;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.bravotro.android.earthquakestracker.EqMainActivity;
import com.bravotro.android.earthquakestracker.R;
import com.bravotro.android.earthquakestracker.utils.EqUtils;

import app.ui.screens.LocationPermissionActivity;

public class IntroActivityPro extends LocationPermissionActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runStartupChecks(this);
    }

    @Override
    public void onStartupReady() {
        // The inherited prefs field may still be unset when startup reports ready, so the default
        // shared preferences are loaded here.
        if(prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        boolean accepted = prefs.getBoolean(eulaPrefKey, false);
        if (!accepted || EqMainActivity.isConsentNotGiven(this)) {
            EqUtils.showMessage(this,
                    getString(R.string.missed_steps));
        } else {
            Intent intent = new Intent(this, EqMainActivityPro.class);
            startActivity(intent);
        }
    }
}
