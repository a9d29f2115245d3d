package com.garneno.gpsfind.utils;

/**
 * One latitude/longitude pair, in whatever coordinate system the PositionUtil method produced.
 */
public class Gps {
    private double wgLat;
    private double wgLon;

    public Gps(double wgLat, double wgLon) {
        this.wgLat = wgLat;
        this.wgLon = wgLon;
    }

    public double getWgLat() {
        return wgLat;
    }

    public double getWgLon() {
        return wgLon;
    }
}
