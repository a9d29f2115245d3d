/*
 * Stand-in for the AMap SDK's MapView: a plain View (nothing fetched or drawn beyond a plain
 * background) that owns one AMap holding the map state the app sets. The lifecycle calls are
 * no-ops.
 */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

    private static final int PLAIN_BACKGROUND = 0xFFEAE6DF;

    private AMap map;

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

    public AMap getMap() {
        if (map == null) {
            map = new AMap();
        }
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }
}
