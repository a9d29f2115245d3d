package com.baidu.lbsapi;

import android.content.Context;

/**
 * Stand-in for the Baidu panorama SDK's BMapManager. There is no key server here, so init does
 * no key check: it keeps the listener (which is therefore never called) and reports success.
 */
public class BMapManager {

    private MKGeneralListener generalListener = null;

    public BMapManager(Context context) {
    }

    public boolean init(MKGeneralListener listener) {
        generalListener = listener;
        return true;
    }

    /** The listener given to init, or null. */
    public MKGeneralListener getGeneralListener() {
        return generalListener;
    }
}
