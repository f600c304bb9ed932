/*
 * Stand-in for Google Play services behind MapView (absent on Robolectric): a Robolectric shadow
 * whose getMapAsync posts onMapReady with a real GoogleMap over FakeGoogleMap. (A view's shadow
 * must extend its parent's, hence org.robolectric:shadows-framework at scope provided.)
 * Use it with @Config(shadows = ...), see FakeGoogleMap's note.
 */
package playservices.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(MapView.class)
public class ShadowMapView extends ShadowViewGroup {
    @RealObject
    private MapView realView;
    private GoogleMap map;

    /** Like the real one: the callback runs later, on the main thread, with this view's map. */
    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        // Unlike the real MapView, nothing here throws when getMapAsync is called off the main
        // thread.
        if (map == null) map = FakeGoogleMap.newMap(realView.getContext());
        GoogleMap ready = map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
    }
}
