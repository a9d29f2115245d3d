/*
 * Reports the pixel height of the default display of the activity's window, reading it fresh into
 * new DisplayMetrics on each call.
 */
package com.garneno.gpsfind.view.date;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen size of the given activity, in pixels.
 */
public class ScreenInfo {
    private Activity activity;

    public ScreenInfo(Activity activity) {
        this.activity = activity;
    }

    public int getHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }
}
