package com.baidu.mapapi.map;

import android.graphics.Point;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's BaiduMap: keeps the state the app hands the map (camera
 * status, map type, overlays, the shown info window, my-location data and the listeners) so a
 * run can read back what the screen shows. Nothing is drawn. The perform* methods deliver a tap
 * or touch to the app's own listeners, as a user touching the map would.
 */
public class BaiduMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private MapStatus mapStatus = new MapStatus(null, MapStatus.DEFAULT_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private InfoWindow shownInfoWindow = null;
    private final UiSettings uiSettings = new UiSettings();
    private Point compassPosition = null;

    private boolean myLocationEnabled = false;
    private MyLocationData myLocationData = null;
    private MyLocationConfiguration myLocationConfiguration = null;

    private OnMapTouchListener onMapTouchListener = null;
    private OnMapClickListener onMapClickListener = null;
    private OnMarkerClickListener onMarkerClickListener = null;

    /** Created by its MapView. */
    BaiduMap() {
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        void onMapPoiClick(MapPoi mapPoi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public void setMapStatus(MapStatusUpdate update) {
        mapStatus = update.applyTo(mapStatus);
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /** Adds a Marker, Polyline or Circle built from the options and returns it. */
    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlay.map = this;
        overlays.add(overlay);
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
    }

    /** The overlays on the map, in the order they were added. */
    public List<Overlay> getOverlays() {
        return Collections.unmodifiableList(new ArrayList<Overlay>(overlays));
    }

    /** Removes every overlay and hides the info window. */
    public void clear() {
        for (Overlay overlay : overlays) {
            overlay.map = null;
        }
        overlays.clear();
        shownInfoWindow = null;
    }

    /** Shows the window, replacing any window shown before. */
    public void showInfoWindow(InfoWindow infoWindow) {
        shownInfoWindow = infoWindow;
    }

    /** Hides the window if it is the one shown. */
    public void hideInfoWindow(InfoWindow infoWindow) {
        if (shownInfoWindow == infoWindow) {
            shownInfoWindow = null;
        }
    }

    /** The info window on screen, or null. */
    public InfoWindow getShownInfoWindow() {
        return shownInfoWindow;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setCompassPosition(Point point) {
        compassPosition = point;
    }

    public Point getCompassPosition() {
        return compassPosition;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    public MyLocationData getMyLocationData() {
        return myLocationData;
    }

    /** The name is spelled as the app calls it. */
    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        myLocationConfiguration = configuration;
    }

    public MyLocationConfiguration getMyLocationConfiguration() {
        return myLocationConfiguration;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        onMapTouchListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /** Delivers a touch to the app's map touch listener, if any. */
    public void performMapTouch(MotionEvent event) {
        if (onMapTouchListener != null) {
            onMapTouchListener.onTouch(event);
        }
    }

    /** Delivers a tap at the given point to the app's map click listener, if any. */
    public void performMapClick(LatLng latLng) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
    }

    /**
     * Delivers a tap on the marker to the app's marker click listener and returns its answer;
     * false when no listener is set.
     */
    public boolean performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null) {
            return onMarkerClickListener.onMarkerClick(marker);
        }
        return false;
    }
}
