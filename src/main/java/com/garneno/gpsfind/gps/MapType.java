package com.garneno.gpsfind.gps;

/**
 * 地图切换
 */

public enum MapType {
    /**
     * MyLocationMap compares by toString. GOOGLE and GAODE both select the AMap client.
     */
    BAIDU,//百度
    GAODE,//高德
    GOOGLE//谷歌
}
