/*
 * Stand-in for the AMap location SDK's AMapLocationClientOption (the SDK can't be used here; this
 * stand-in takes its fixes from the platform LocationManager): the client's settings. Only
 * onceLocation acts; there is no network position or address lookup here, so the timeout, the
 * mode and the address flag are kept but change nothing.
 */
package com.amap.api.location;

public class AMapLocationClientOption {

    public enum AMapLocationMode {
        Hight_Accuracy
    }

    long httpTimeOut;
    AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    boolean onceLocation;
    boolean needAddress;

    public void setHttpTimeOut(long httpTimeOut) {
        this.httpTimeOut = httpTimeOut;
    }

    public void setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode;
    }

    public void setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
    }

    public void setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }
}
