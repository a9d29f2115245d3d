/*
 * Stand-in for the AMap SDK's PolylineOptions: collects a line's points, width, colour and
 * z-index before AMap.addPolyline creates it.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {

    List<LatLng> points = new ArrayList<LatLng>();
    float width = 10f;
    int color = 0xFF000000;
    float zIndex = 0f;

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }
}
