/*
 * Holds one location fix: latitude and longitude as doubles, accuracy radius and bearing as
 * floats. GdLocationClient fills one from each AMap fix and sends it to a Handler as a message's
 * obj.
 */
package com.garneno.gpsfind.gps;

public class GPSLocation {
    private double lat;
    private double lon;
    private float redius;
    private float direction;

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public float getRedius() {
        return redius;
    }

    public float getDirection() {
        return direction;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setRedius(float redius) {
        this.redius = redius;
    }

    public void setDirection(float direction) {
        this.direction = direction;
    }
}
