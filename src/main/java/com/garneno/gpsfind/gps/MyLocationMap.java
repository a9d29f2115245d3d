/*
 * Process-wide singleton that chooses and drives a location client. getInstance records the
 * requested MapType in a static field. initLocation builds a GdLocationClient for GOOGLE or GAODE
 * and a BaiduLocationClient otherwise. start and stop forward to that client, so initLocation has
 * to run before start.
 */
package com.garneno.gpsfind.gps;

import android.content.Context;
import android.os.Handler;

/**
 * 自定义的地图
 */

public class MyLocationMap {
    private static String mapType = MapType.BAIDU.toString();
    private MyLocationClient myLocationClient;
    private Context mContext;
    private static MyLocationMap myLocationMap;

    /**
     * The context is kept only from the first call, while the map type is replaced on every call.
     */
    public static MyLocationMap getInstance(Context context, MapType mapType) {
        if (myLocationMap == null) {
            myLocationMap = new MyLocationMap(context);
        }
        MyLocationMap.mapType = mapType.toString();
        return myLocationMap;
    }

    private MyLocationMap(Context context) {
        this.mContext = context;
    }

    private void initBaiduLocation(Handler handler) {

    }

    //初始化定位客户端
    public void initLocation(Handler handler) {
        if (mapType.equals(MapType.GOOGLE.toString()) || mapType.equals(MapType.GAODE.toString())) {
            myLocationClient = new GdLocationClient(mContext, handler);
        } else {    //采用百度地图
            myLocationClient = new BaiduLocationClient(mContext, handler);
        }
    }


    //开启定位客户端
    public void start() {
        myLocationClient.start();
    }

    //关闭定位客户端
    public void stop() {
        // No client when location was refused: there is nothing to stop.
        if (myLocationClient != null) myLocationClient.stop();
    }
}
