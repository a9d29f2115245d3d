/*
 * Mutable holder for one device message, filled field by field through setters. Getters exist for
 * id, sender name, publish time, title, contents and the coordinates. send_id, isread and type_id
 * can be set, but this class gives no way to read them back.
 */
package com.garneno.gpsfind.entity;

/**
 * One message of a device. lat and lon stay text, as the server sends them.
 */
public class DeviceMessage {
    public void setId(int id){this.id=id;}
    public void setSend_id(String send_id){this.send_id=send_id;}
    public void setSend_name(String send_name){this.send_name=send_name;}
    public void setPublishTime(String publishTime){this.publishTime=publishTime;}
    public void setIsread(boolean isread){this.isread=isread;}
    public void setType_id(int type_id){this.type_id=type_id;}
    public void setTitle(String title){this.title=title;}
    public void setContents(String contents){this.contents=contents;}
    public void setLat(String lat){this.lat=lat;}
    public void setLon(String lon){this.lon=lon;}

    public int getId(){return this.id;}
    public String getSend_name(){return this.send_name;}
    public String getPublishTime(){return this.publishTime;}
    public String getTitle(){return this.title;}
    public String getContents(){return this.contents;}
    public String getLat(){return this.lat;}
    public String getLon(){return this.lon;}

    private int id;
    private String send_id;
    private String send_name;
    private String publishTime;
    private boolean isread;
    private int type_id;
    private String title;
    private String contents;
    /**
     * Because lat and lon are stored as text, nothing is parsed when they are set. Any conversion
     * to numbers, and any error from it, falls to the code that reads them.
     */
    private String lat;
    private String lon;
}
