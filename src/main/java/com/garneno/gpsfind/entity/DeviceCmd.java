/*
 * Data holder for one command sent to a device: the command and its message, when it was added,
 * whether it succeeded and was received, and the response text and time, tied to a user id and an
 * IMEI. Each field has one setter and one getter with no checks.
 */
package com.garneno.gpsfind.entity;

public class DeviceCmd {
    public void setId(int id){this.id=id;}
    public void setCmd(String cmd){this.cmd=cmd;}
    public void setMsg(String msg){this.msg=msg;}
    public void setAddtime(String addtime){this.addtime=addtime;}
    /**
     * The success flag is read back as isIsok(), and the received flag set by setReceive as
     * isReceive().
     */
    public void setIsok(boolean isok){this.isok=isok;}
    public void setReceive(boolean isReceive){this.isReceive=isReceive;}
    public void setResContent(String resContent){this.resContent=resContent;}
    public void setResTime(String resTime){this.resTime=resTime;}
    public void setUid(String uid){this.uid=uid;}
    public void setImei(String imei){this.imei=imei;}

    /**
     * Until set, id is 0 and both flags are false, so an unfilled record reads as not ok and not
     * received.
     */
    private int id;
     private String cmd;
     private String msg;

    private String addtime;

    private boolean isok;

    private boolean isReceive;

    private String resContent;

    private String resTime;

    private String uid;
    private String  imei;

    public int getId() {
        return id;
    }

    public String getCmd() {
        return cmd;
    }

    public String getMsg() {
        return msg;
    }

    public String getAddtime() {
        return addtime;
    }

    public boolean isIsok() {
        return isok;
    }

    public boolean isReceive() {
        return isReceive;
    }

    public String getResContent() {
        return resContent;
    }

    public String getResTime() {
        return resTime;
    }

    public String getUid() {
        return uid;
    }

    public String getImei() {
        return imei;
    }
}
