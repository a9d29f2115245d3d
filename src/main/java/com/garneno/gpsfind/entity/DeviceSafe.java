/*
 * Record for one named area tied to a device by IMEI: its coordinates as a single latlng string,
 * an int region and type id, and an address. Values are stored and returned with no parsing or
 * checks, so the format of latlng is whatever the caller puts in.
 */
package com.garneno.gpsfind.entity;

public class DeviceSafe {
    public void setId(int id){this.id=id;}
    public void setSafeName(String safeName){this.safeName=safeName;}
    public void setLatlng(String latlng){this.latlng=latlng;}
    /**
     * region is an int with no unit or range enforced here.
     */
    public void setRegion(int region){this.region=region;}
    public void setTypeID(int typeID){this.typeID=typeID;}
    public void setImei(String imei){this.imei=imei;}
    public void setAddre(String addre){this.addre=addre;}
     private int id;
    private String safeName;
    private String latlng;
    private int region;
    private int typeID;

    public int getId() {
        return id;
    }

    public String getSafeName() {
        return safeName;
    }

    public String getLatlng() {
        return latlng;
    }

    public int getRegion() {
        return region;
    }

    public int getTypeID() {
        return typeID;
    }

    public String getImei() {
        return imei;
    }

    public String getAddre() {
        return addre;
    }

    private String imei;
    private String addre;

}
