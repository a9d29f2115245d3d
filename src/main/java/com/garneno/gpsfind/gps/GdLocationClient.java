package com.garneno.gpsfind.gps;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * Location client backed by AMap. Each fix is posted to the handler as a GPSLocation in a message
 * with what 0; a failed attempt is posted with its nonzero AMap error code as what.
 */
public class GdLocationClient extends MyLocationClient {
    private AMapLocationClient mLocationClient;
    private Context context;
    private Handler handler;

    public GdLocationClient(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        mLocationClient = new AMapLocationClient(this.context);
        //初始化定位参数
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        //设置请求超时时间
        mLocationOption.setHttpTimeOut(20000);
        //设置定位监听
        mLocationClient.setLocationListener(aMapLocationListener);
//设置为高精度定位模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位参数
        mLocationOption.setOnceLocation(false);
        // Continuous high-accuracy updates with a 20000 ms request timeout. No address lookup is
        // requested, so fixes carry coordinates only.
        mLocationOption.setNeedAddress(false);
        mLocationClient.setLocationOption(mLocationOption);

    }

    /**
     * Builds a new GPSLocation for every fix. Accuracy goes into redius and bearing into
     * direction.
     */
    AMapLocationListener aMapLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            GPSLocation gpsLocation = new GPSLocation();
            gpsLocation.setLat(aMapLocation.getLatitude());
            gpsLocation.setLon(aMapLocation.getLongitude());
            gpsLocation.setDirection(aMapLocation.getBearing());
            gpsLocation.setRedius(aMapLocation.getAccuracy());
            Message message = new Message();
            message.obj = gpsLocation;
            // Receivers tell location messages apart by what 0; a failed fix carries its error code.
            message.what = aMapLocation.getErrorCode();
            handler.sendMessage(message);
        }
    };

    @Override
    public void start() {
        mLocationClient.startLocation();
    }

    @Override
    public void stop() {
        mLocationClient.stopLocation();
        // onDestroy releases the AMap client. After stop, a new GdLocationClient is needed rather
        // than calling start again.
        mLocationClient.onDestroy();
    }
}
