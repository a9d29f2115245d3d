/*
 * Holds one point of a device's recorded track: IMEI, name, two coordinate pairs, speed,
 * direction, an int islac value and the GPS time as a string. All numeric position and motion
 * values are floats, unlike the double coordinates in Device.
 */
package com.garneno.gpsfind.entity;

public class DeviceHistory {
    public void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * Near 40 degrees the gap between neighbouring float values is about 0.000004 degrees, so a
     * latitude such as 39.9087654 is stored only approximately.
     */
    public void setLat(float lat) {
        this.lat = lat;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }

    public void setNewlat(float newlat) {
        this.newlat = newlat;
    }

    public void setNewlon(float newlon) {
        this.newlon = newlon;
    }

    public void setGpsname(String gpsname) {
        this.gpsname = gpsname;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setDir(float dir) {
        this.dir = dir;
    }

    public void setIslac(int islac) {
        this.islac = islac;
    }

    /**
     * The time is stored as given, with no parsing.
     */
    public void setGpstime(String gpstime) {
        this.gpstime = gpstime;
    }

    /**
     * Until their setters run, the numbers read as 0 and the strings as null.
     */
    private String imei;

     private float  lat;
        private float  lon;
        private float  newlat;
    private float  newlon;
    private String gpsname;
    private float  speed;
    private float dir;
    private int islac;
    private String gpstime;

    public String getImei() {
        return imei;
    }

    public float getLat() {
        return lat;
    }

    public float getLon() {
        return lon;
    }

    public float getNewlat() {
        return newlat;
    }

    public float getNewlon() {
        return newlon;
    }

    public String getGpsname() {
        return gpsname;
    }

    public float getSpeed() {
        return speed;
    }

    public float getDir() {
        return dir;
    }

    public int getIslac() {
        return islac;
    }

    public String getGpstime() {
        return gpstime;
    }
}
