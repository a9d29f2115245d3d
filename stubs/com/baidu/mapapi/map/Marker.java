package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's Marker: holds the position, icon, rotation, zIndex, draggable
 * flag and extra info the app gives it, and shows or hides an info window on its map.
 */
public class Marker extends Overlay {

    private LatLng position;
    private BitmapDescriptor icon;
    private final int zIndex;
    private final boolean draggable;
    private float rotate;
    private Bundle extraInfo = null;
    /** The window last shown through this marker, or null. */
    private InfoWindow infoWindow = null;

    Marker(LatLng position, BitmapDescriptor icon, int zIndex, boolean draggable, float rotate) {
        this.position = position;
        this.icon = icon;
        this.zIndex = zIndex;
        this.draggable = draggable;
        this.rotate = rotate;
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

    public float getRotate() {
        return rotate;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }

    public int getZIndex() {
        return zIndex;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
    }

    /** Shows the window on this marker's map, replacing the window shown there. */
    public void showInfoWindow(InfoWindow infoWindow) {
        this.infoWindow = infoWindow;
        if (map != null) {
            map.showInfoWindow(infoWindow);
        }
    }

    /** Hides the window this marker showed, if it is still the one on screen. */
    public void hideInfoWindow() {
        if (map != null && infoWindow != null) {
            map.hideInfoWindow(infoWindow);
        }
        infoWindow = null;
    }
}
