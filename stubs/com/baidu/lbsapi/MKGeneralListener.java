package com.baidu.lbsapi;

/**
 * Stand-in for the Baidu panorama SDK's MKGeneralListener: the callback BMapManager.init takes
 * for the result of the key check.
 */
public interface MKGeneralListener {
    void onGetPermissionState(int iError);
}
