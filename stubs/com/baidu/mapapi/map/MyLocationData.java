/*
 * Only latitude and longitude are kept; the SDK's Builder also sets accuracy, direction and speed.
 */
package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's MyLocationData: the phone position shown by the map's
 * my-location layer, made with MyLocationData.Builder.
 */
public class MyLocationData {

    private final double latitude;
    private final double longitude;

    MyLocationData(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public static class Builder {

        private double latitude = 0;
        private double longitude = 0;

        public Builder() {
        }

        public Builder latitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public MyLocationData build() {
            return new MyLocationData(latitude, longitude);
        }
    }
}
