/*
 * Stand-in for the AMap SDK's UrlTileProvider: a tile provider the app subclasses to name each
 * tile's URL. The map never calls getTileUrl, so nothing is fetched.
 */
package com.amap.api.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {

    private final int width;
    private final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);

    public int getTileWidth() {
        return width;
    }

    public int getTileHeight() {
        return height;
    }
}
