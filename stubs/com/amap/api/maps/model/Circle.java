/*
 * Stand-in for the AMap SDK's Circle: keeps a circle's centre, radius (metres), colours, stroke
 * width and z-index; remove() takes it off its map. Nothing is drawn.
 */
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Circle {

    private final AMap map;
    private final LatLng center;
    private double radius;
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private final float zIndex;

    public Circle(AMap map, CircleOptions options) {
        this.map = map;
        this.center = options.center;
        this.radius = options.radius;
        this.fillColor = options.fillColor;
        this.strokeColor = options.strokeColor;
        this.strokeWidth = options.strokeWidth;
        this.zIndex = options.zIndex;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void remove() {
        map.getCircles().remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public float getZIndex() {
        return zIndex;
    }
}
