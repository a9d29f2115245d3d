/*
 * Supplies a single view that is given at construction as the AMap info window for every marker.
 */
package com.garneno.gpsfind.view;

import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;

public class InfoWinAdapter implements AMap.InfoWindowAdapter {

    View mView = null ;
    public InfoWinAdapter(View view){
        mView = view ;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // The same view instance is returned for every marker.
        return initView();//自定义infowindow窗口
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;//null为默认
    }

    private View initView(){
        return mView ;
    }
}
