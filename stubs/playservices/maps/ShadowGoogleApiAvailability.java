/*
 * Stand-in for an installed Google Play services app (absent on Robolectric): a Robolectric
 * shadow of GoogleApiAvailability that reports SUCCESS. See FakeGoogleMap's note.
 */
package playservices.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // minApkVersion is ignored here, while the real method checks the installed Play services
        // version against it.
        return ConnectionResult.SUCCESS;
    }
}
