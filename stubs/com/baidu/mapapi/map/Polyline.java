package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's Polyline: holds the line's points (a copy of the list handed
 * in), width, colour and dotted flag.
 */
public class Polyline extends Overlay {

    private List<LatLng> points;
    private final int width;
    private final int color;
    private final boolean dottedLine;

    Polyline(List<LatLng> points, int width, int color, boolean dottedLine) {
        this.points = copy(points);
        this.width = width;
        this.color = color;
        this.dottedLine = dottedLine;
    }

    private static List<LatLng> copy(List<LatLng> points) {
        return points == null ? new ArrayList<LatLng>() : new ArrayList<LatLng>(points);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = copy(points);
    }

    public int getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public boolean isDottedLine() {
        return dottedLine;
    }
}
