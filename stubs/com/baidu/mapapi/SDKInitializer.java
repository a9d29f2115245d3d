package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the Baidu map SDK's SDKInitializer. There is no native engine or key check here:
 * it only records that the SDK was initialized and which coordinate type was chosen.
 */
public class SDKInitializer {

    private static boolean initialized = false;
    private static CoordType coordType = null;

    public static void initialize(Context context) {
        initialized = true;
    }

    public static void setCoordType(CoordType type) {
        coordType = type;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static CoordType getCoordType() {
        return coordType;
    }
}
