package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Stand-in for the Baidu map SDK's BitmapDescriptor: a marker icon. It keeps what it was made
 * from (a Bitmap, a drawable resource id or a View); nothing is rendered.
 */
public class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resourceId;
    private final View view;

    BitmapDescriptor(Bitmap bitmap, int resourceId, View view) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.view = view;
    }

    /** The bitmap given to fromBitmap, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The resource id given to fromResource, or 0. */
    public int getResourceId() {
        return resourceId;
    }

    /** The view given to fromView, or null. */
    public View getView() {
        return view;
    }
}
