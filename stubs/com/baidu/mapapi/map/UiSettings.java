package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's UiSettings: keeps whether the compass is enabled.
 */
public class UiSettings {

    private boolean compassEnabled = false;

    /** Created by its BaiduMap. */
    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }
}
