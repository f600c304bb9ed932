/*
 * Writes the download's pending-save flag into the default shared preferences under one fixed key.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.content.Context;

import androidx.preference.PreferenceManager;

/** Small preference writes of the data download. */
public final class PrefsHelper {
    /** Key of EqMessagingService.pendingSave: the downloaded list still has to be saved. */
    public static final String PENDING_SAVE_KEY = "pendingSave";

    /** Persists EqMessagingService.pendingSave in the default preferences. */
    public static void storeFlag(Context context, boolean pendingSave) {
        // apply() returns at once and writes to disk in the background, while readers in the same
        // process see the new value straight away.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PENDING_SAVE_KEY, pendingSave).apply();
    }
}
