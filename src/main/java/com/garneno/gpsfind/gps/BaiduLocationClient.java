package com.garneno.gpsfind.gps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garneno.gpsfind.utils.Gps;
import com.garneno.gpsfind.utils.PositionUtil;

/**
 * Location client for the Baidu map, fed by the platform GPS provider. Each fix is converted from
 * WGS-84 to BD09 and posted to the handler as a GPSLocation in a message with what 0.
 */
public class BaiduLocationClient extends MyLocationClient {
    private LocationManager locationManager;
    private Handler handler;

    public BaiduLocationClient(Context context, Handler handler) {
        this.handler = handler;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Accuracy goes into redius and bearing into direction, as in GdLocationClient.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Gps gcj02 = PositionUtil.getInstance().gps84_To_Gcj02(location.getLatitude(), location.getLongitude());
            Gps bd09 = PositionUtil.getInstance().gcj02_To_Bd09(gcj02.getWgLat(), gcj02.getWgLon());
            GPSLocation gpsLocation = new GPSLocation();
            gpsLocation.setLat(bd09.getWgLat());
            gpsLocation.setLon(bd09.getWgLon());
            gpsLocation.setDirection(location.getBearing());
            gpsLocation.setRedius(location.getAccuracy());
            Message message = new Message();
            message.obj = gpsLocation;
            message.what = 0;
            handler.sendMessage(message);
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

    /**
     * Continuous fixes, at most one every 2 s. The caller holds the location permission.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void start() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListener, Looper.getMainLooper());
    }

    @Override
    public void stop() {
        locationManager.removeUpdates(locationListener);
    }
}
