// Stand-in for Google Play services' GoogleMap: draws nothing. Markers, polylines, map type and
// camera are kept in memory, and tests play the touches a renderer would pass on.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;
    private OnMapLongClickListener longClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnPolylineClickListener polylineClickListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** The platform's last GPS fix while the my-location layer is on, else null. */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    /** Markers on the map (removed ones left out), in the order added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Polylines on the map, in the order added. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target != null ? update.target : camera.target,
                Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    /** The map counts as rendered at once, so the callback runs on the next main-loop turn. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        handler.post(callback::onMapLoaded);
    }

    /** Plays a long press on the map at latLng. */
    public void longPress(LatLng latLng) {
        if (longClickListener != null) {
            longClickListener.onMapLongClick(latLng);
        }
    }

    /** Plays a tap on a polyline; as on a real map, only clickable ones are passed on. */
    public void tapPolyline(Polyline polyline) {
        if (polylineClickListener != null && polyline.isClickable()) {
            polylineClickListener.onPolylineClick(polyline);
        }
    }

    /** Plays a tap on the my-location button; returns whether the listener consumed it. */
    public boolean clickMyLocationButton() {
        return myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick();
    }
}
