/*
 * Stand-in for the AMap SDK's BitmapDescriptor: keeps the Bitmap or View a marker icon was made
 * from (the view is not rendered).
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.view.View;

public class BitmapDescriptor {

    private final Bitmap bitmap;
    private final View view;

    BitmapDescriptor(Bitmap bitmap, View view) {
        this.bitmap = bitmap;
        this.view = view;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public View getView() {
        return view;
    }
}
