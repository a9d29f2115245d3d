/*
 * Stand-in for the AMap location SDK's AMapLocationListener (the SDK can't be used here; this
 * stand-in takes its fixes from the platform LocationManager): told of each fix.
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
