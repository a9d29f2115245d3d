/*
 * Base for location clients; MyLocationMap calls start and stop on it.
 */
package com.garneno.gpsfind.gps;

/**
 * 定位客户端
 */

public abstract class MyLocationClient {

    abstract void start();
    abstract void stop();
}
