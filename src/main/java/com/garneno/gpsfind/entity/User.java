/*
 * Base for the signed-in user's settings, stored in SharedPreferences passed in by the caller.
 * Subclasses implement the no-argument accessors; the concrete helpers read and write fixed keys
 * (userinfo, account, pwd, mapType, logType, sortId, uid) and commit every write. The String
 * setters ignore an empty value, so a stored entry cannot be cleared through them. Reads fall back
 * to an empty string, 0, or the BAIDU map type when a key is missing.
 */
package com.garneno.gpsfind.entity;

import android.content.SharedPreferences;

import com.garneno.gpsfind.gps.MapType;

public abstract class User {

    // Implemented by UserImple on its own SharedPreferences.
    public abstract String getUserinfo();
    public abstract void setUserinfo(String userinfo);
    public abstract String getAccount();
    public abstract void setAccount(String account);
    public abstract String getPwd();
    public abstract void setPwd(String pwd);
    public abstract int getLogType();
    public abstract String getSortId();
    public abstract void setUid(int uid);
    public abstract int getUid();

    public String getUserinfo(SharedPreferences sharedPreferences){
	// Also caches the value in the private userinfo field, which only this read and a non-empty
	// setUserinfo update.
	this.userinfo=sharedPreferences.getString("userinfo","");
        return this.userinfo;
    }

    public void setUserinfo(String userinfo,SharedPreferences sharedPreferences){
        // A null argument throws here because equals is called on it.
        if(userinfo.equals("")){return;}
        // commit writes synchronously and returns only after the preferences are saved.
        sharedPreferences.edit().putString("userinfo",userinfo).commit();
        this.userinfo=userinfo;
    }

    public String getAccount(SharedPreferences sharedPreferences){
        return sharedPreferences.getString("account","");
    }

    public void setAccount(String account,SharedPreferences sharedPreferences){
        if(account.equals("")){return;}
        sharedPreferences.edit().putString("account",account).commit();
    }

    public String getPwd(SharedPreferences sharedPreferences){
        return sharedPreferences.getString("pwd","");
    }

    public void setPwd(String pwd,SharedPreferences sharedPreferences ){
        if(pwd.equals("")){return;}
        sharedPreferences.edit().putString("pwd",pwd).commit();
    }

    public String getMapType(SharedPreferences sharedPreferences ){
        // Falls back to the string form of MapType.BAIDU when nothing has been saved.
        return sharedPreferences.getString("mapType", MapType.BAIDU.toString());
    }

    public void setMapType(String mapType,SharedPreferences sharedPreferences ){
        if(mapType.equals("")){return;}
        sharedPreferences.edit().putString("mapType",mapType).commit();
    }

    public void setLogType(Integer logType,SharedPreferences sharedPreferences ){
        if(logType.equals("")){return;}
        sharedPreferences.edit().putInt("logType",logType).commit();
    }

    public int getLogType(SharedPreferences sharedPreferences ){
        return sharedPreferences.getInt("logType",0);
    }

    public void setSortId(String sortId,SharedPreferences sharedPreferences ){
        if(sortId.equals("")){return;}
        sharedPreferences.edit().putString("sortId",sortId).commit();
    }

    public String getSortId(SharedPreferences sharedPreferences ){
        return sharedPreferences.getString("sortId","");
    }

    public int getUid(SharedPreferences sharedPreferences ){
        return sharedPreferences.getInt("uid",0);
    }

    public void setUid(int uid,SharedPreferences sharedPreferences ){
        // Unlike the String setters there is no guard, so 0 is stored too, which reads the same as
        // a missing uid.
        sharedPreferences.edit().putInt("uid",uid).commit();
    }


    private String userinfo;

}
