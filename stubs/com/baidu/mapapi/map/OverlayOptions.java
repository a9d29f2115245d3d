package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's OverlayOptions: the base of the options that
 * BaiduMap.addOverlay turns into an overlay.
 */
public abstract class OverlayOptions {

    /** Builds the overlay these options describe. */
    abstract Overlay createOverlay();
}
