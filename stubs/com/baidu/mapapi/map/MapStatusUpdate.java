package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's MapStatusUpdate: a change of the camera made by
 * MapStatusUpdateFactory. A null target or zoom leaves that part of the status as it is.
 */
public class MapStatusUpdate {

    private final LatLng target;
    private final Float zoom;

    MapStatusUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** The status after this update is applied to the current one. */
    MapStatus applyTo(MapStatus current) {
        LatLng newTarget = target != null ? target : current.getTarget();
        float newZoom = zoom != null ? zoom : current.getZoom();
        return new MapStatus(newTarget, newZoom);
    }
}
