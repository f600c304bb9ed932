/*
 * Checks the refresh flag that RefreshPreferences keeps in the default shared preferences, with an
 * expiry time stored beside it. needsRefresh reports true when nothing is stored and false right
 * after setNeedsRefresh(false). It reports true again once the stored expiry has passed, and true
 * after setNeedsRefresh(true).
 */
package com.bravotro.android.earthquakestracker.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshPreferencesTest {

    @Test
    public void flagHoldsForADayThenExpires() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue("nothing stored yet counts as expired", RefreshPreferences.needsRefresh(context));

        RefreshPreferences.setNeedsRefresh(context, false);
        assertFalse(RefreshPreferences.needsRefresh(context));

        // the stored expiry lies 24 hours ahead; once past it the flag no longer holds
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("needsRefreshExpTimeKey", System.currentTimeMillis() - 1).commit();
        // The expiry was written with commit, so it is in place before this read, and a time
        // already past turns the stored false back into true.
        assertTrue(RefreshPreferences.needsRefresh(context));

        RefreshPreferences.setNeedsRefresh(context, true);
        assertTrue(RefreshPreferences.needsRefresh(context));
    }
}
