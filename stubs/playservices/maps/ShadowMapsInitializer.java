/*
 * Stand-in for Google Play services behind MapsInitializer (absent on Robolectric): a Robolectric
 * shadow that sets up the factories over FakeGoogleMap and reports SUCCESS.
 * Use it with @Config(shadows = ...), see FakeGoogleMap's note.
 */
package playservices.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MapsInitializer.class)
public class ShadowMapsInitializer {

    @Implementation
    protected static int initialize(Context context) {
        FakeGoogleMap.init(context);
        return ConnectionResult.SUCCESS;
    }

    /** The callback hears the renderer asked for (LEGACY when none is asked), at once. */
    @Implementation
    protected static int initialize(Context context, MapsInitializer.Renderer renderer,
                                    OnMapsSdkInitializedCallback callback) {
        FakeGoogleMap.init(context);
        // The real SDK passes the renderer it actually uses, which can differ from the one asked
        // for, while this stub repeats the request.
        if (callback != null)
            callback.onMapsSdkInitialized(renderer == null ? MapsInitializer.Renderer.LEGACY : renderer);
        return ConnectionResult.SUCCESS;
    }
}
