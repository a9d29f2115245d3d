/*
 * Stand-in for the AMap SDK's CircleOptions: collects a circle's centre, radius, colours, stroke
 * width and z-index before AMap.addCircle creates it.
 */
package com.amap.api.maps.model;

public class CircleOptions {

    LatLng center;
    double radius = 0;
    int fillColor = 0;
    int strokeColor = 0xFF000000;
    float strokeWidth = 10f;
    float zIndex = 0f;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
