/*
 * Stand-in for the AMap SDK's TileProvider: the source of a tile overlay's tiles. Here no tile is
 * ever asked for.
 */
package com.amap.api.maps.model;

public interface TileProvider {
}
