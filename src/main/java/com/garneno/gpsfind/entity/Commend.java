/*
 * Plain holder for one command record: the command text and message, send and response times, the
 * reply text, flags for success and receipt, and the user and device ids it belongs to. It has no
 * logic; every field is set and read through its own accessors.
 */
package com.garneno.gpsfind.entity;

public class Commend {

    /**
     * sendTime is a separate field from send_time; setting one does not change the other.
     */
    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public String getSendTime() {
        return sendTime;
    }

    private String sendTime;
    public void setId(int id){
        this.id=id;
    }
    public void setCmd(String cmd){
        this.cmd = cmd;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
    /**
     * Stored in isOK and read back through isOK().
     */
    public void setOK(boolean isok){
        this.isOK=isok;
    }
    /**
     * Read back through isRevice().
     */
    public void setRevice(boolean isRevice){
        this.isRevice=isRevice;
    }
    public void setSend_time(String send_time){
        this.send_time=send_time;
    }
    public void setRespone_time(String respone_time){
        this.respone_time=respone_time;
    }
    public void setRespone_msg(String respone_msg){
        this.respone_msg=respone_msg;
    }
    public void setUid(String uid){this.uid=uid;}
    public void setImei(String imei){this.imei=imei;}

    private int id;
    private String cmd;
    private String msg;
    private boolean isOK;
    private boolean isRevice;
    private String send_time;
    private String respone_time;
    private String respone_msg;
    private String uid;
    private String imei;

    public int getId() {
        return id;
    }

    public String getCmd() {
        return cmd;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isOK() {
        return isOK;
    }

    public boolean isRevice() {
        return isRevice;
    }

    public String getSend_time() {
        return send_time;
    }

    public String getRespone_time() {
        return respone_time;
    }

    public String getRespone_msg() {
        return respone_msg;
    }
    public String getUid() {
        return uid;
    }
    public String getImei() {
        return imei;
    }
}
