/*
 * Stand-in for the AMap location SDK's AMapLocationClient (the SDK can't be used here): it takes
 * its fixes from the platform LocationManager's GPS provider, converts each from WGS-84 to GCJ-02
 * as the real one reports, and hands it to the listener on the main thread. The caller holds the
 * location permission.
 */
package com.amap.api.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.garneno.gpsfind.utils.Gps;
import com.garneno.gpsfind.utils.PositionUtil;

public class AMapLocationClient {

    private final LocationManager locationManager;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    private final LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location fix) {
            if (option.onceLocation) {
                stopLocation();
            }
            Gps gcj02 = PositionUtil.getInstance().gps84_To_Gcj02(fix.getLatitude(), fix.getLongitude());
            if (listener != null) {
                listener.onLocationChanged(new AMapLocation(gcj02.getWgLat(), gcj02.getWgLon(), fix.getBearing(), fix.getAccuracy()));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    /** Continuous fixes, at most one every 2 s, or one only with onceLocation. */
    @SuppressLint("MissingPermission")
    public void startLocation() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, platformListener, Looper.getMainLooper());
    }

    public void stopLocation() {
        locationManager.removeUpdates(platformListener);
    }

    /** Stops and lets go of the listener; the client is not used again. */
    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
