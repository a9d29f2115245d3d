package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Baidu map SDK's MapView: a plain View (no tiles are fetched or drawn, only a
 * plain background) that owns one BaiduMap holding the map state the app sets. The lifecycle calls
 * are no-ops.
 */
public class MapView extends View {

    private static final int PLAIN_BACKGROUND = 0xFFEAE6DF;

    private final BaiduMap map = new BaiduMap();

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Keep a background given in the layout; otherwise show a plain one.
        if (getBackground() == null) {
            setBackgroundColor(PLAIN_BACKGROUND);
        }
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
