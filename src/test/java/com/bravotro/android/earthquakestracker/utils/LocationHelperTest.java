/*
 * Checks that LocationHelper reports an empty status while the network provider is on and the
 * locationServicesOff text once it is off, and that resolveStatus then sends the user to the
 * system location settings.
 */
package com.bravotro.android.earthquakestracker.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.bravotro.android.earthquakestracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

    @Test
    public void statusNamesTheServiceOffAndOpensItsSettings() {
        // A fully set-up activity is used because resolveStatus starts another activity from it,
        // which Robolectric records instead of launching.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals("", LocationHelper.getStatusMessage(activity));

        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(activity.getString(R.string.locationServicesOff), LocationHelper.getStatusMessage(activity));

        // Called with the provider still off, so the status to resolve is the disabled location
        // service.
        LocationHelper.resolveStatus(activity);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }
}
