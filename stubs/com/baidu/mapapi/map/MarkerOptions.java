package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's MarkerOptions: collects a marker's position, icon, zIndex,
 * draggable flag and rotation; BaiduMap.addOverlay builds a Marker from them.
 */
public class MarkerOptions extends OverlayOptions {

    private LatLng position = null;
    private BitmapDescriptor icon = null;
    private int zIndex = 0;
    private boolean draggable = false;
    private float rotate = 0f;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions rotate(float rotate) {
        this.rotate = rotate;
        return this;
    }

    @Override
    Overlay createOverlay() {
        return new Marker(position, icon, zIndex, draggable, rotate);
    }
}
