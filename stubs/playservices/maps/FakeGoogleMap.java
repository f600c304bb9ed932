/*
 * Stand-in for Google Play services' map renderer (the remote side of play-services-maps), which
 * is absent on Robolectric.
 *
 * Usage: run a test (or the start command) with the shadows of this package, e.g.
 *   @Config(shadows = {ShadowSupportMapFragment.class, ShadowMapView.class,
 *           ShadowMapsInitializer.class, ShadowGoogleApiAvailability.class})
 * Then GoogleApiAvailability reports SUCCESS, MapsInitializer.initialize returns SUCCESS, and
 * SupportMapFragment/MapView.getMapAsync post onMapReady(map) on the main looper (idle it, e.g.
 * shadowOf(getMainLooper()).idle()) with a real GoogleMap (one per fragment or view) whose
 * delegate is this class. Markers, circles, polylines, polygons and ground overlays added through
 * the real API or maps-utils (MarkerManager, KmlLayer) are kept, and so are the map type, camera
 * (CameraUpdateFactory works; camera listeners and CancelableCallback.onFinish are posted) and
 * listeners. A test reads them with FakeGoogleMap.of(map).markers() … and get(marker, "Title" /
 * "Snippet" / "Icon" / "Position" / "InfoWindowShown" …); icons read "resource:<id>",
 * "defaultMarker:<hue>" or "bitmap:<w>x<h>" (fromResource accepts only bitmap files, as the real
 * one). clickMarker, clickInfoWindow, infoWindow, clickPolyline, clickPolygon and clickMap play
 * the user's part. Nothing is drawn.
 */
package playservices.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

public final class FakeGoogleMap implements InvocationHandler {

    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;
    static Context context;
    private static final Map<Class<?>, Map<String, String>> NAMES = new HashMap<>();

    /** Properties set through the map (MapType, listeners under their setter's name …). */
    final Map<String, Object> props = new HashMap<>();
    final List<Shape> shapes = new ArrayList<>();
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    /**
     * Every UiSettings getter answers false until a setter stores a value, while the real map
     * starts with its gestures and compass enabled.
     */
    private final Object uiSettings = bag("com.google.android.gms.maps.internal.IUiSettingsDelegate");
    private int nextId;

    private FakeGoogleMap() {
        props.put("MapType", GoogleMap.MAP_TYPE_NORMAL);
        // These limits stay fixed whatever the map type or place; on the real map the maximum zoom
        // varies with both.
        props.put("MinZoomLevel", MIN_ZOOM);
        props.put("MaxZoomLevel", MAX_ZOOM);
    }

    /** A real GoogleMap over a new stand-in delegate. */
    public static GoogleMap newMap(Context c) {
        init(c);
        return new GoogleMap((IGoogleMapDelegate) proxy(IGoogleMapDelegate.class, new FakeGoogleMap()));
    }

    /** What MapsInitializer does: gives BitmapDescriptorFactory and CameraUpdateFactory a delegate. */
    static void init(Context c) {
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        setFactory(BitmapDescriptorFactory.class, (p, m, a) -> describe(m, a));
        setFactory(CameraUpdateFactory.class, (p, m, a) -> ObjectWrapper.wrap(cameraUpdate(m.getName(), a)));
    }

    public static FakeGoogleMap of(GoogleMap map) {
        return (FakeGoogleMap) Proxy.getInvocationHandler(delegateOf(map));
    }

    public List<Marker> markers() { return live(Marker.class); }
    public List<Circle> circles() { return live(Circle.class); }
    public List<Polyline> polylines() { return live(Polyline.class); }
    public List<Polygon> polygons() { return live(Polygon.class); }
    public List<GroundOverlay> groundOverlays() { return live(GroundOverlay.class); }

    /** A property of a marker, circle, polyline … ("Title", "Icon", "Points", "StrokeColor" …). */
    public static Object get(Object shape, String property) {
        return ((Shape) Proxy.getInvocationHandler(delegateOf(shape))).props.get(property);
    }

    /** A tap on a marker: its listener runs; unless it consumes the tap, the info window opens. */
    public boolean clickMarker(Marker marker) {
        Object consumed = fire("OnMarkerClickListener", delegateOf(marker));
        // Only the info window opens here; the real map also moves the camera onto the marker when
        // the listener leaves the tap unconsumed.
        if (!Boolean.TRUE.equals(consumed)) marker.showInfoWindow();
        return Boolean.TRUE.equals(consumed);
    }

    public void clickInfoWindow(Marker marker) { fire("OnInfoWindowClickListener", delegateOf(marker)); }

    /** Taps reach only clickable lines and polygons, as on the real map. */
    public void clickPolyline(Polyline line) {
        if (line.isClickable()) fire("OnPolylineClickListener", delegateOf(line));
    }

    public void clickPolygon(Polygon polygon) {
        if (polygon.isClickable()) fire("OnPolygonClickListener", delegateOf(polygon));
    }

    public void clickMap(LatLng point) { fire("OnMapClickListener", point); }

    /** The view the map would show as the marker's info window (getInfoWindow, else getInfoContents). */
    public View infoWindow(Marker marker) {
        Object adapter = props.get("InfoWindowAdapter");
        if (adapter == null) return null;
        // play-services-maps 18.0.x (javap): zzc calls getInfoWindow, zzb getInfoContents.
        Object view = ObjectWrapper.unwrap((IObjectWrapper) call(adapter, "zzc", delegateOf(marker)));
        if (view == null) view = ObjectWrapper.unwrap((IObjectWrapper) call(adapter, "zzb", delegateOf(marker)));
        return (View) view;
    }

    // ---- IGoogleMapDelegate ----

    @Override
    public Object invoke(Object proxy, Method m, Object[] a) {
        String n = m.getName();
        switch (n) {
            case "addMarker": return add(Marker.class, a[0]);
            case "addCircle": return add(Circle.class, a[0]);
            case "addPolyline": return add(Polyline.class, a[0]);
            case "addPolygon": return add(Polygon.class, a[0]);
            case "addGroundOverlay": return add(GroundOverlay.class, a[0]);
            case "addTileOverlay": return add(TileOverlay.class, a[0]);
            case "clear":
                shapes.clear();
                return null;
            case "getCameraPosition": return camera;
            case "moveCamera": case "animateCamera": case "animateCameraWithCallback":
            case "animateCameraWithDurationAndCallback":
                // Any duration is ignored: the camera takes the new position at once rather than
                // over the given milliseconds.
                moveCamera(a[0], a[a.length - 1] != a[0] ? a[a.length - 1] : null);
                return null;
            case "getUiSettings": return uiSettings;
            // Only getVisibleRegion gives an answer; toScreenLocation, fromScreenLocation and the
            // other projection calls return null or zero, where the real map converts between
            // pixels and coordinates.
            case "getProjection": return proxy(type("com.google.android.gms.maps.internal.IProjectionDelegate"),
                    (p, pm, pa) -> "getVisibleRegion".equals(pm.getName()) ? visibleRegion() : dflt(pm.getReturnType()));
            case "setMyLocationEnabled":
                if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
                break;
            default:
        }
        return property(props, proxy, m, a);
    }

    private Object add(Class<?> model, Object options) {
        Shape s = new Shape(this, model, options);
        shapes.add(s);
        return s.delegate;
    }

    private void moveCamera(Object update, Object callback) {
        @SuppressWarnings("unchecked")
        UnaryOperator<CameraPosition> op = (UnaryOperator<CameraPosition>) ObjectWrapper.unwrap((IObjectWrapper) update);
        // The new position is taken at once, so getCameraPosition already shows it when
        // animateCamera returns; the real map moves there over the animation and calls onFinish at
        // its end, whereas here the listeners and onFinish only wait for the main looper to run.
        camera = op.apply(camera);
        Handler h = new Handler(Looper.getMainLooper());
        h.post(() -> {
            fire("OnCameraMoveStartedListener", GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            fire("OnCameraMoveListener");
            fire("OnCameraIdleListener");
            // The CancelableCallback stub (javap): zzc is onFinish, zzb onCancel.
            if (callback != null) call(callback, "zzc");
        });
    }

    private static Object cameraUpdate(String n, Object[] a) {
        switch (n) {
            case "newCameraPosition": return (UnaryOperator<CameraPosition>) c -> (CameraPosition) a[0];
            case "newLatLng": return (UnaryOperator<CameraPosition>) c -> at((LatLng) a[0], c.zoom, c);
            case "newLatLngZoom": return (UnaryOperator<CameraPosition>) c -> at((LatLng) a[0], (Float) a[1], c);
            case "newLatLngBounds": case "newLatLngBoundsWithSize": {
                LatLngBounds b = (LatLngBounds) a[0];
                double lon = b.northeast.longitude - b.southwest.longitude;
                // Unlike the real factory, neither the view size nor the padding argument counts:
                // the zoom fits the wider of the longitude span and twice the latitude span into
                // 720 degrees, e.g. bounds 90 degrees wide and 30 high give span 90 and zoom
                // log2(720 / 90) = 3.
                double span = Math.max(lon < 0 ? lon + 360 : lon, 2 * (b.northeast.latitude - b.southwest.latitude));
                float z = (float) (Math.log(720 / Math.max(span, 1e-6)) / Math.log(2));
                return (UnaryOperator<CameraPosition>) c -> at(b.getCenter(), z, c);
            }
            case "zoomIn": return (UnaryOperator<CameraPosition>) c -> at(c.target, c.zoom + 1, c);
            case "zoomOut": return (UnaryOperator<CameraPosition>) c -> at(c.target, c.zoom - 1, c);
            case "zoomTo": return (UnaryOperator<CameraPosition>) c -> at(c.target, (Float) a[0], c);
            // The focus point of zoomBy with focus is ignored and the target stays put, whereas
            // the real map keeps the focus pixel fixed and so shifts the target.
            case "zoomBy": case "zoomByWithFocus":
                return (UnaryOperator<CameraPosition>) c -> at(c.target, c.zoom + (Float) a[0], c);
            default: return (UnaryOperator<CameraPosition>) c -> c; // scrollBy: no screen to scroll
        }
    }

    private static CameraPosition at(LatLng target, float zoom, CameraPosition c) {
        return new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), c.tilt, c.bearing);
    }

    /** The area seen at the camera: 720/2^zoom degrees of longitude, half that of latitude. */
    private VisibleRegion visibleRegion() {
        // The real visible region comes from the view's pixel size and the Mercator projection;
        // here it depends on the zoom alone, e.g. zoom 2 at (0, 0) gives latitudes -45 to 45 and
        // longitudes -90 to 90.
        double halfLon = 360 / Math.pow(2, camera.zoom), halfLat = Math.min(85, halfLon / 2);
        double lat = camera.target.latitude, lon = camera.target.longitude;
        double south = Math.max(-85, lat - halfLat), north = Math.min(85, lat + halfLat);
        double west = halfLon >= 180 ? -180 : lon - halfLon, east = halfLon >= 180 ? 179.999999 : lon + halfLon;
        LatLng sw = new LatLng(south, west), ne = new LatLng(north, east);
        return new VisibleRegion(sw, new LatLng(south, east), new LatLng(north, west), ne, new LatLngBounds(sw, ne));
    }

    // ---- BitmapDescriptorFactory's delegate: descriptors are plain descriptions ----

    private static Object describe(Method m, Object[] a) {
        Class<?> p = m.getParameterCount() == 1 ? m.getParameterTypes()[0] : null;
        String d;
        if (p == null) d = "defaultMarker";
        else if (p == float.class) d = "defaultMarker:" + a[0];
        else if (p == int.class) {
            TypedValue v = new TypedValue();
            context.getResources().getValue((Integer) a[0], v, true);
            String file = v.string == null ? "" : v.string.toString();
            if (!file.matches("(?i).*\\.(png|jpg|jpeg|gif|webp|bmp)"))
                throw new IllegalArgumentException("Failed to decode image. The provided image must be a Bitmap: " + file);
            d = "resource:" + a[0];
        } else if (p == Bitmap.class) d = "bitmap:" + ((Bitmap) a[0]).getWidth() + "x" + ((Bitmap) a[0]).getHeight();
        else d = "image:" + a[0];
        return ObjectWrapper.wrap(d);
    }

    // ---- helpers ----

    private <T> List<T> live(Class<T> model) {
        List<T> out = new ArrayList<>();
        for (Shape s : shapes) if (s.model == model) out.add(model.cast(s.wrap()));
        return out;
    }

    /** Calls the listener stored under a setter's name (the map's own stub for the app's listener). */
    Object fire(String listener, Object... args) {
        Object l = props.get(listener);
        if (l == null) return null;
        for (Class<?> c = l.getClass(); c != null; c = c.getSuperclass())
            for (Class<?> i : c.getInterfaces())
                if (i != IInterface.class && IInterface.class.isAssignableFrom(i))
                    for (Method m : i.getDeclaredMethods())
                        if (m.getParameterCount() == args.length) return reflect(l, m, args);
        return null;
    }

    private static Object call(Object target, String name, Object... args) {
        for (Method m : target.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) return reflect(target, m, args);
        throw new IllegalStateException(name);
    }

    private static Object reflect(Object target, Method m, Object[] args) {
        try {
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** A get/set/is property bag for the remaining delegate methods (UiSettings, map type …). */
    static Object property(Map<String, Object> bag, Object proxy, Method m, Object[] a) {
        String n = m.getName();
        if (m.getDeclaringClass() != Object.class) return property(bag, n, m.getReturnType(), a);
        if (n.equals("equals")) return proxy == a[0];
        if (n.equals("hashCode")) return System.identityHashCode(proxy);
        return "FakeGoogleMap@" + System.identityHashCode(proxy);
    }

    static Object property(Map<String, Object> bag, String n, Class<?> ret, Object[] a) {
        int argc = a == null ? 0 : a.length;
        if (n.startsWith("set") && argc > 0) {
            Object v = argc > 1 ? a.clone() : a[0] instanceof IObjectWrapper ? ObjectWrapper.unwrap((IObjectWrapper) a[0]) : a[0];
            bag.put(n.substring(3), v);
            return ret == boolean.class ? Boolean.TRUE : null;
        }
        String key = n.startsWith("get") ? n.substring(3) : n.startsWith("is") ? n.substring(2) : null;
        if (key != null && argc == 0 && bag.containsKey(key)) {
            Object v = bag.get(key);
            return ret == IObjectWrapper.class ? ObjectWrapper.wrap(v) : v;
        }
        return dflt(ret);
    }

    static Object dflt(Class<?> t) {
        if (t == boolean.class) return false;
        if (t == int.class) return 0;
        if (t == float.class) return 0f;
        if (t == double.class) return 0d;
        if (t == long.class) return 0L;
        if (t == IObjectWrapper.class) return ObjectWrapper.wrap(null);
        return null;
    }

    static Object proxy(Class<?> iface, InvocationHandler h) {
        return Proxy.newProxyInstance(FakeGoogleMap.class.getClassLoader(), new Class<?>[]{iface}, h);
    }

    private static Object bag(String iface) {
        Map<String, Object> bag = new HashMap<>();
        return proxy(type(iface), (p, m, a) -> property(bag, p, m, a));
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The delegate a model object (Marker, GoogleMap …) holds in its one IInterface field. */
    static Object delegateOf(Object model) {
        for (Field f : model.getClass().getDeclaredFields())
            if (IInterface.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                try {
                    return f.get(model);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        throw new IllegalArgumentException("no delegate in " + model);
    }

    private static void setFactory(Class<?> factory, InvocationHandler h) {
        for (Method m : factory.getMethods())
            if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1
                    && IInterface.class.isAssignableFrom(m.getParameterTypes()[0]))
                reflect(null, m, new Object[]{proxy(m.getParameterTypes()[0], h)});
    }

    /**
     * The obfuscated delegate method each public method of a model class calls, learnt once by
     * calling every public method over a recording delegate: delegate name to public name.
     */
    static synchronized Map<String, String> names(Class<?> model) {
        return NAMES.computeIfAbsent(model, k -> {
            Constructor<?> c = model.getConstructors()[0];
            String[] last = new String[1];
            Object rec = proxy(c.getParameterTypes()[0], (p, m, a) -> {
                if (m.getDeclaringClass() != Object.class) last[0] = m.getName();
                return m.getDeclaringClass() == Object.class ? property(null, p, m, a) : dflt(m.getReturnType());
            });
            Map<String, String> names = new HashMap<>();
            try {
                Object one = c.newInstance(rec), other = c.newInstance(rec);
                for (Method pm : model.getDeclaredMethods()) {
                    if (!Modifier.isPublic(pm.getModifiers()) || Modifier.isStatic(pm.getModifiers())) continue;
                    Object[] args = new Object[pm.getParameterCount()];
                    for (int i = 0; i < args.length; i++) {
                        Class<?> t = pm.getParameterTypes()[i];
                        args[i] = t == Object.class ? other : t == LatLng.class ? new LatLng(0, 0)
                                : t == List.class ? new ArrayList<>() : t == String.class ? "" : dflt(t);
                    }
                    last[0] = null;
                    try {
                        pm.invoke(one, args);
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        // a method that checks its argument first is not needed by the stand-in
                    }
                    if (last[0] != null) names.put(last[0], pm.getName());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return names;
        });
    }

    /** One marker, circle, polyline … : its options' values, then what is set on it. */
    static final class Shape implements InvocationHandler {
        final FakeGoogleMap map;
        final Class<?> model;
        final Object delegate;
        final Map<String, Object> props = new HashMap<>();
        final String id;

        Shape(FakeGoogleMap map, Class<?> model, Object options) {
            this.map = map;
            this.model = model;
            this.id = model.getSimpleName().charAt(0) + String.valueOf(map.nextId++);
            for (Method g : options.getClass().getMethods()) {
                String n = g.getName();
                if (g.getParameterCount() != 0 || g.getDeclaringClass() == Object.class
                        || !(n.startsWith("get") || n.startsWith("is"))) continue;
                Object v = reflect(options, g, new Object[0]);
                if (v instanceof BitmapDescriptor) v = ObjectWrapper.unwrap(((BitmapDescriptor) v).zza());
                props.put(n.substring(n.startsWith("get") ? 3 : 2), v);
            }
            props.put("InfoWindowShown", false);
            delegate = proxy(model.getConstructors()[0].getParameterTypes()[0], this);
        }

        Object wrap() {
            try {
                return model.getConstructors()[0].newInstance(delegate);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] a) {
            String n = m.getDeclaringClass() == Object.class ? null : names(model).get(m.getName());
            if (n == null) return property(props, proxy, m, a);
            switch (n) {
                case "equals": return proxy == a[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "getId": return id;
                case "remove":
                    map.shapes.remove(this);
                    return null;
                case "showInfoWindow": props.put("InfoWindowShown", true); return null;
                case "hideInfoWindow": props.put("InfoWindowShown", false); return null;
                default: // getTitle is asked of the delegate as zzl, setTitle as zzy …
                    return property(props, n, m.getReturnType(), a);
            }
        }
    }
}
