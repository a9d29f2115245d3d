/*
 * Stand-in for the AMap SDK's CameraPosition: the camera target, zoom and bearing handed to the
 * app's camera change listener.
 */
package com.amap.api.maps.model;

public class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }
}
