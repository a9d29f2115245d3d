/*
 * Stand-in for the AMap SDK's Marker: keeps its position, icon, options and the app's object.
 * showInfoWindow asks the map's InfoWindowAdapter for the window view and keeps it, so a run can
 * read what the window shows; nothing is drawn.
 */
package com.amap.api.maps.model;

import android.view.View;

import com.amap.api.maps.AMap;

public class Marker {

    private final AMap map;
    private LatLng position;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private final boolean visible;
    private final boolean draggable;
    private final float zIndex;
    private final int infoWindowOffsetX;
    private final int infoWindowOffsetY;
    private final boolean infoWindowEnable;
    private Object object;
    private boolean infoWindowShown = false;
    private View infoWindowView = null;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.visible = options.visible;
        this.draggable = options.draggable;
        this.zIndex = options.zIndex;
        this.infoWindowOffsetX = options.infoWindowOffsetX;
        this.infoWindowOffsetY = options.infoWindowOffsetY;
        this.infoWindowEnable = options.infoWindowEnable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    /** Marks the window shown and keeps the adapter's view (getInfoContents if getInfoWindow is null). */
    public void showInfoWindow() {
        infoWindowShown = true;
        infoWindowView = null;
        AMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null) {
            infoWindowView = adapter.getInfoWindow(this);
            if (infoWindowView == null) {
                infoWindowView = adapter.getInfoContents(this);
            }
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        infoWindowView = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    // Read-back for a run.

    /** The view the adapter gave for the shown window, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public float getZIndex() {
        return zIndex;
    }

    public int getInfoWindowOffsetX() {
        return infoWindowOffsetX;
    }

    public int getInfoWindowOffsetY() {
        return infoWindowOffsetY;
    }

    public boolean isInfoWindowEnable() {
        return infoWindowEnable;
    }
}
