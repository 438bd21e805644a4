// Stand-in for play-services-maps' GoogleMap: the served library only works through the Google Play
// services app, which draws the map and is not on these machines, so no real GoogleMap can exist.
// This one keeps markers, polylines, camera, map type, ui settings and listeners in memory and
// calls the callbacks the app registers. Camera-idle and map-loaded callbacks are posted to the
// main looper, as the real map delivers them later. The perform*/get* methods marked "stand-in
// only" play the user's taps and let runs and tests see what is on the map.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** Size used for camera arithmetic while the view has not been laid out yet. */
    private static final int DEFAULT_WIDTH_PX = 1080;
    private static final int DEFAULT_HEIGHT_PX = 1920;

    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final Marker.Owner markerOwner = new MarkerOwner();

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), WebMercator.MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean indoorEnabled = true;
    private boolean myLocationEnabled;
    private boolean cameraIdlePending;

    private OnMapLoadedCallback mapLoadedCallback;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnPolygonClickListener polygonClickListener;
    private OnPolylineClickListener polylineClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    private Marker infoWindowMarker;
    private View infoWindow;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The stand-in draws no location layer, so it only keeps the flag. */
    public void setMyLocationEnabled(boolean enabled) {
        // Unlike the real map, which throws SecurityException when no location permission is
        // granted, this stub sets the flag without a check.
        myLocationEnabled = enabled;
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.move.apply(camera, widthPx(), heightPx(), density());
        cameraMoved();
    }

    /** The move is applied at once; only the idle callback comes later. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(camera, widthPx(), heightPx(), density());
    }

    private void cameraMoved() {
        if (cameraIdlePending) return;
        cameraIdlePending = true;
        mainHandler.post(() -> {
            cameraIdlePending = false;
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    /**
     * Before layout a fixed size is used, whereas the real map throws IllegalStateException when
     * newLatLngBounds(bounds, padding) is applied to an unlaid-out view.
     */
    private int widthPx() {
        return view.getWidth() > 0 ? view.getWidth() : DEFAULT_WIDTH_PX;
    }

    private int heightPx() {
        return view.getHeight() > 0 ? view.getHeight() : DEFAULT_HEIGHT_PX;
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    // ---- shapes ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markerOwner, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(polygons, options);
        polygons.add(polygon);
        return polygon;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(groundOverlays, options);
        groundOverlays.add(overlay);
        return overlay;
    }

    /** Removes every marker, polyline, polygon and overlay; listeners and camera stay. */
    public void clear() {
        closeInfoWindow();
        markers.clear();
        polylines.clear();
        polygons.clear();
        groundOverlays.clear();
    }

    // ---- listeners ----

    /** The map "loads" once its view is attached to a window; the callback is then posted once. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (callback == null) return;
        if (view.isAttachedToWindow()) {
            postMapLoaded(callback);
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    postMapLoaded(callback);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    private void postMapLoaded(OnMapLoadedCallback callback) {
        mainHandler.post(() -> {
            if (mapLoadedCallback == callback) {
                mapLoadedCallback = null;
                callback.onMapLoaded();
            }
        });
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        polygonClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // ---- stand-in only: the user's taps and what the map shows ----

    /**
     * Stand-in only: a tap on the marker. The OnMarkerClickListener runs; unless it returns true,
     * the map does what the real one does by default: centres the marker and shows its info window.
     */
    public void performMarkerClick(Marker marker) {
        if (!markers.contains(marker)) throw new IllegalArgumentException("marker is not on the map");
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
    }

    /**
     * Stand-in only: a tap on the map away from markers. The OnMapClickListener runs first, then
     * an info window still shown is closed.
     */
    public void performMapClick(LatLng point) {
        if (mapClickListener != null) mapClickListener.onMapClick(point);
        closeInfoWindow();
    }

    /** Stand-in only: a tap on the marker's info window, which must be shown. */
    public void performInfoWindowClick(Marker marker) {
        if (marker == null || marker != infoWindowMarker) {
            throw new IllegalStateException("the marker's info window is not shown");
        }
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }

    /** Stand-in only: the markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Stand-in only: the polylines now on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /**
     * Stand-in only: the View the InfoWindowAdapter gave for the shown info window (null when none
     * is shown, or when the window is the default one of a titled marker).
     */
    public View getShownInfoWindow() {
        return infoWindow;
    }

    private void closeInfoWindow() {
        infoWindowMarker = null;
        infoWindow = null;
    }

    /** Marker calls that need the map: removal and its (single, map-wide) info window. */
    private final class MarkerOwner implements Marker.Owner {
        @Override
        public void remove(Marker marker) {
            if (marker == infoWindowMarker) closeInfoWindow();
            markers.remove(marker);
        }

        /** Asks the adapter for a whole window, then for contents; a titled marker falls back to the default window. */
        @Override
        public void showInfoWindow(Marker marker) {
            if (!markers.contains(marker) || !marker.isVisible()) return;
            View window = null;
            if (infoWindowAdapter != null) {
                window = infoWindowAdapter.getInfoWindow(marker);
                if (window == null) window = infoWindowAdapter.getInfoContents(marker);
            }
            if (window == null && marker.getTitle() == null) return;
            infoWindowMarker = marker;
            infoWindow = window;
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (marker == infoWindowMarker) GoogleMap.this.closeInfoWindow();
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker == infoWindowMarker;
        }
    }
}
