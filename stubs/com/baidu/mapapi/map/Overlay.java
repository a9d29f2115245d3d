package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's Overlay: the base of what BaiduMap.addOverlay returns
 * (Marker, Polyline, Circle). It knows the map it is on until removed or cleared.
 */
public abstract class Overlay {

    /** The map this overlay is on, or null. Set by BaiduMap. */
    BaiduMap map = null;

    /** Takes the overlay off its map. */
    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
            map = null;
        }
    }
}
