/*
 * Setters only store values, unlike the SDK's Circle, which also redraws on the map.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's Circle: holds the circle's centre, radius (metres), stroke and
 * fill colour.
 */
public class Circle extends Overlay {

    private LatLng center;
    private int radius;
    private final Stroke stroke;
    private final int fillColor;

    Circle(LatLng center, int radius, Stroke stroke, int fillColor) {
        this.center = center;
        this.radius = radius;
        this.stroke = stroke;
        this.fillColor = fillColor;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public int getFillColor() {
        return fillColor;
    }
}
