/*
 * Stand-in for the AMap SDK's UiSettings: keeps the logo margins and compass flag the app sets.
 */
package com.amap.api.maps;

public class UiSettings {

    private int logoBottomMargin;
    private int logoLeftMargin;
    private boolean compassEnabled;

    UiSettings() {
    }

    public void setLogoBottomMargin(int margin) {
        logoBottomMargin = margin;
    }

    public void setLogoLeftMargin(int margin) {
        logoLeftMargin = margin;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public int getLogoBottomMargin() {
        return logoBottomMargin;
    }

    public int getLogoLeftMargin() {
        return logoLeftMargin;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }
}
