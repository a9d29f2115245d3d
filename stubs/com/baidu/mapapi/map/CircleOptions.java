package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's CircleOptions: collects a circle's centre, radius (metres),
 * stroke and fill colour; BaiduMap.addOverlay builds a Circle from them.
 */
public class CircleOptions extends OverlayOptions {

    private LatLng center = null;
    private int radius = 0;
    private Stroke stroke = null;
    private int fillColor = 0;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(int radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions stroke(Stroke stroke) {
        this.stroke = stroke;
        return this;
    }

    public CircleOptions fillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    @Override
    Overlay createOverlay() {
        return new Circle(center, radius, stroke, fillColor);
    }
}
