/*
 * Stand-in for Google Play services behind SupportMapFragment (absent on Robolectric): a
 * Robolectric shadow whose getMapAsync posts onMapReady with a real GoogleMap over FakeGoogleMap.
 * Use it with @Config(shadows = ...), see FakeGoogleMap's note.
 */
package playservices.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {
    @RealObject
    private SupportMapFragment realFragment;
    private GoogleMap map;

    /** Like the real one: the callback runs later, on the main thread, with this fragment's map. */
    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        // Unlike the real SupportMapFragment, this stub builds the map on the application rather
        // than the fragment's context, and skips the main-thread check that makes the real method
        // throw.
        if (map == null) map = FakeGoogleMap.newMap(org.robolectric.RuntimeEnvironment.getApplication());
        GoogleMap ready = map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
    }
}
