/*
 * Serializable snapshot of one tracked device, so it can be passed whole through Java
 * serialization. It holds two coordinate pairs, lat/lon and newlat/newlon, speed and direction, a
 * text address, signal and voltage values, online state, timestamps kept as strings, and wifi and
 * lbs flags. There is no behaviour; the fields are plain storage set and read through accessors.
 */
package com.garneno.gpsfind.entity;

import java.io.Serializable;

/**
 * Every field is a primitive or a String, so default Java serialization covers the whole object.
 */
public class Device implements Serializable{
     public void setImei(String imei){this.imei=imei;}
     public void setGpsname(String gpsname){this.gpsname=gpsname;}
     public void setId(int id){this.id=id;}
     /**
      * Coordinates are doubles here, while DeviceHistory stores them as floats, so copying a value
      * such as 116.1234567 into a float keeps only about seven significant digits.
      */
     public void setLat(double lat){this.lat=lat;}
     public void setLon(double lon){this.lon=lon;}
     public void setNewlat(double newlat){this.newlat=newlat;}
     public void setNewlon(double newlon){this.newlon=newlon;}
     public void setAddre(String addre){this.addre=addre;}
     public void setSpeed(float speed){this.speed=speed;}
     public void setDir(float dir){this.dir=dir;}
     public void setStatus(String status){this.status=status;}
     public void setVol(String vol){this.vol=vol;}
     public void setIslac(int islac){this.islac=islac;}
     public void setIccid(String iccid){this.iccid=iccid;}
     public void setWifi(boolean wifi){this.wifi=wifi;}
     public void setDrivename(String drivename){this.drivename=drivename;}
     public String getIccid(){return  this.iccid;}
     /**
      * getWifi and isWifi both return the same wifi field.
      */
     public boolean getWifi(){return  this.wifi;}
      public String getDrivename(){return this.drivename;}

    public void setLbs(boolean lbs) {
        this.lbs = lbs;
    }

    public boolean isLbs() {
        return lbs;
    }

    private String iccid;
      private boolean wifi;
        private boolean lbs;
     private String drivename;
     private int gps;
     private int gprs;
     public void setLasttime(String lasttime){this.lasttime=lasttime;}
     public void setItvtime(String itvtime){this.itvtime=itvtime;}
        /**
         * lasttime, itvtime and gpstime are plain strings, so this class does no parsing,
         * formatting or time zone handling.
         */
        private String lasttime;
     private String itvtime;
    public void setTel(String tel){this.tel=tel;}
     private String tel;
     public void setGprs(int gprs){this.gprs=gprs;}
     public void setGps(int gps){this.gps=gps;}
     public void setGpstime(String gpstime){this.gpstime=gpstime;}
     public void setIcotype(int icotype){this.icotype=icotype;}
     public void setDeviceType(String deviceType){this.deviceType=deviceType;}
     public int getIcotype(){return  this.icotype;}
     public String getDeviceType(){return  this.deviceType;}


    private int icotype;
     private String deviceType;
    public String getVol(){return this.vol;}
    public int getIslac(){return islac;}
    public String getGpstime(){return  this.gpstime;}
    public String getTel(){return this.tel;}
    public int getGprs(){return this.gprs;}
    public int getGps(){return this.gps;}
    public String getLasttime(){return this.lasttime;}
    public boolean isWifi(){return this.wifi;}
    public String getItvtime(){return this.itvtime;}
     private  String gpstime;
     private String vol;
    private int islac;
     private String imei;
     private String gpsname;
     private int id;
     private double  lat;

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public double getNewlat() {
        return newlat;
    }

    public double getNewlon() {
        return newlon;
    }

    public String getAddre() {
        return addre;
    }

    public float getSpeed() {
        return speed;
    }

    public float getDir() {
        return dir;
    }

    public String getStatus() {
        return status;
    }
    /**
     * Online state is a String rather than a boolean, so callers compare text values.
     */
    public void setIsOnline(String isOnline){this.isOnline=isOnline;}
    public String getIsOnline(){return this.isOnline;}

    private String isOnline;

    private double  lon;
     private double  newlat;
     private double  newlon;

     private String addre;
     private float  speed;

     private float dir;
     private String status;

    public String getImei() {
        return imei;
    }

    public String getGpsname() {
        return gpsname;
    }

    public int getId() {
        return id;
    }




}
