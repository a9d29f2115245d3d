package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's MapStatusUpdateFactory: builds the camera updates the app
 * passes to BaiduMap.setMapStatus.
 */
public class MapStatusUpdateFactory {

    /** Changes only the zoom. */
    public static MapStatusUpdate zoomTo(float zoom) {
        return new MapStatusUpdate(null, zoom);
    }

    /** Changes only the centre. */
    public static MapStatusUpdate newLatLng(LatLng latLng) {
        return new MapStatusUpdate(latLng, null);
    }

    /** Sets the centre and zoom of the given status. */
    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status.getTarget(), status.getZoom());
    }
}
