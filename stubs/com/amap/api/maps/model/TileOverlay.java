/*
 * Stand-in for the AMap SDK's TileOverlay: a tile layer kept on its map with its options;
 * remove() takes it off. No tile is fetched or drawn.
 */
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class TileOverlay {

    private final AMap map;
    private final TileOverlayOptions options;

    public TileOverlay(AMap map, TileOverlayOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.getTileOverlays().remove(this);
    }

    public TileOverlayOptions getOptions() {
        return options;
    }
}
