package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's MapPoi: the point of interest passed to
 * BaiduMap.OnMapClickListener.onMapPoiClick. The app never reads it and this map has no POIs, so
 * it carries nothing.
 */
public class MapPoi {
}
