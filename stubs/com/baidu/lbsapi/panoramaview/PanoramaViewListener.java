package com.baidu.lbsapi.panoramaview;

/**
 * Stand-in for the Baidu panorama SDK's PanoramaViewListener: the callbacks of a PanoramaView.
 * Here only onLoadPanoramaBegin and onLoadPanoramaError are ever called.
 */
public interface PanoramaViewListener {
    void onMessage(String msgName, int msgType);

    void onCustomMarkerClick(String key);

    void onDescriptionLoadEnd(String json);

    void onLoadPanoramaBegin();

    void onLoadPanoramaEnd(String json);

    void onLoadPanoramaError(String error);

    void onMoveEnd();

    void onMoveStart();
}
