/*
 * Stand-in for the AMap SDK's CameraUpdate: the new target and/or zoom that AMap.moveCamera
 * applies to the current camera (null means unchanged).
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdate {

    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
