package com.baidu.mapapi;

/**
 * Stand-in for the Baidu map SDK's CoordType: the coordinate system handed to
 * SDKInitializer.setCoordType. Only the type the app uses is listed.
 */
public enum CoordType {
    BD09LL
}
