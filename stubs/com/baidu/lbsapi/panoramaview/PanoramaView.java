package com.baidu.lbsapi.panoramaview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Baidu panorama SDK's PanoramaView: a plain View (plain background, nothing
 * drawn) that records the panorama requested. A load by coordinates reports onLoadPanoramaBegin
 * and then onLoadPanoramaEnd, and the plain view stands for the panorama at that position; a load
 * by panorama id or uid, which it has nothing for, reports onLoadPanoramaBegin and then
 * onLoadPanoramaError. The listener is called on the main looper.
 * Image level, zoom level and arrow texture have no imagery to act on and are not kept.
 */
public class PanoramaView extends View {

    private static final int PLAIN_BACKGROUND = 0xFF202020;

    public enum ImageDefinition {
        ImageDefinitionHigh,
        ImageDefinitionMiddle
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PanoramaViewListener listener = null;
    private boolean showTopoLink = false;
    private double longitude = Double.NaN;
    private double latitude = Double.NaN;

    public PanoramaView(Context context) {
        super(context);
        init();
    }

    public PanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Keep a background given in the layout; otherwise show a plain one.
        if (getBackground() == null) {
            setBackgroundColor(PLAIN_BACKGROUND);
        }
    }

    public void setPanoramaViewListener(PanoramaViewListener listener) {
        this.listener = listener;
    }

    public void setShowTopoLink(boolean show) {
        showTopoLink = show;
    }

    public boolean isShowTopoLink() {
        return showTopoLink;
    }

    public void setPanoramaImageLevel(ImageDefinition definition) {
    }

    public void setPanoramaZoomLevel(int level) {
    }

    public void setArrowTextureByUrl(String url) {
    }

    /** Loads the panorama at a geographic position. */
    public void setPanorama(double lon, double lat) {
        longitude = lon;
        latitude = lat;
        load("position " + lon + "," + lat, true);
    }

    /** Loads the panorama with the given id. */
    public void setPanorama(String pid) {
        load("pid " + pid, false);
    }

    /** Loads the panorama at a Mercator position. */
    public void setPanorama(int mercX, int mercY) {
        load("mercator " + mercX + "," + mercY, true);
    }

    /** Loads the panorama of a place uid. */
    public void setPanoramaByUid(String uid, int type) {
        load("uid " + uid + " type " + type, false);
    }

    /** Longitude of the last setPanorama(lon, lat) call, or NaN. */
    public double getLongitude() {
        return longitude;
    }

    /** Latitude of the last setPanorama(lon, lat) call, or NaN. */
    public double getLatitude() {
        return latitude;
    }

    /** Releases the panorama: a load still pending reports nothing. */
    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        listener = null;
    }

    private void load(final String request, final boolean found) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoadPanoramaBegin();
                    if (found) {
                        listener.onLoadPanoramaEnd(request);
                    } else {
                        listener.onLoadPanoramaError("no panorama for " + request);
                    }
                }
            }
        });
    }
}
