/*
 * Stand-in for the AMap location SDK's AMapLocation (the SDK can't be used here; this stand-in
 * takes its fixes from the platform LocationManager): one fix, its position in GCJ-02 as the real
 * SDK reports it, with the platform fix's bearing and accuracy.
 */
package com.amap.api.location;

public class AMapLocation {

    private final double latitude;
    private final double longitude;
    private final float bearing;
    private final float accuracy;

    AMapLocation(double latitude, double longitude, float bearing, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.bearing = bearing;
        this.accuracy = accuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getBearing() {
        return bearing;
    }

    public float getAccuracy() {
        return accuracy;
    }
}
