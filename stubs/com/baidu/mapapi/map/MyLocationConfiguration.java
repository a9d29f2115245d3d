package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's MyLocationConfiguration: how the my-location layer shows the
 * phone (mode, whether the direction is shown, and the icon).
 */
public class MyLocationConfiguration {

    public enum LocationMode {
        NORMAL
    }

    private final LocationMode locationMode;
    private final boolean enableDirection;
    private final BitmapDescriptor customMarker;

    public MyLocationConfiguration(LocationMode locationMode, boolean enableDirection,
                                   BitmapDescriptor customMarker) {
        this.locationMode = locationMode;
        this.enableDirection = enableDirection;
        this.customMarker = customMarker;
    }

    public LocationMode getLocationMode() {
        return locationMode;
    }

    public boolean isEnableDirection() {
        return enableDirection;
    }

    public BitmapDescriptor getCustomMarker() {
        return customMarker;
    }
}
