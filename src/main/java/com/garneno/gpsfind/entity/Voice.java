package com.garneno.gpsfind.entity;

/**
 * One recorded voice clip of a device: path is its download URL, time the text the server sends.
 */
public class Voice {
    public void setId(int id){this.id=id;}
    public void setSeconds(int seconds){this.seconds=seconds;}
    public void setPath(String path){this.path=path;}
    public void setName(String name){this.name=name;}
    public void setTime(String time){this.time=time;}

    public int getSeconds(){return this.seconds;}
    public String getPath(){return this.path;}
    public String getName(){return this.name;}
    public String getTime(){return this.time;}

    private int id;
    private int seconds;
    private String path;
    private String name;
    private String time;
}
