/*
 * Keeps the signed-in user's details in the private SharedPreferences file "User" and handles
 * login, password and name changes against the server. Most getters and setters pass that
 * SharedPreferences to the overloads inherited from User, which do the reading and writing. A few
 * values, and the list of remembered accounts, are read and written here directly. Login stores
 * the returned user JSON and the ids derived from it before notifying the Handler, so later calls
 * to getUid or getSortId see the new account.
 */
package com.garneno.gpsfind.imple;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.garneno.gpsfind.entity.User;
import com.garneno.gpsfind.utils.AsyncServices;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.State;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserImple extends User {
    private static UserImple user;

    private Context mContext;
    private SharedPreferences sp;

    /**
     * Only the first call's Context is used and later arguments are ignored, unlike the other
     * singletons in this package, which replace their stored Context on each call.
     */
    public static UserImple getInstance(Context mContext){
        if(user==null) {
            user = new UserImple(mContext);
        }
        return user;
    }

    /**
     * The constructor is public, so code can also build instances outside the singleton; those
     * share the same preferences file.
     */
    public UserImple(Context mContext){
        this.mContext=mContext;
        sp=mContext.getSharedPreferences("User", Context.MODE_PRIVATE);
    }

    @Override
    public String getUserinfo() {
        return super.getUserinfo(getUserSP());
    }

    @Override
    public void setUserinfo(String userinfo) {
        super.setUserinfo(userinfo,getUserSP());
    }

    @Override
    public String getAccount() {
        return super.getAccount(getUserSP());
    }

    @Override
    public void setAccount(String account) {
        super.setAccount(account,getUserSP());
    }

    @Override
    public String getPwd() {
        return super.getPwd(getUserSP());
    }

    @Override
    public void setPwd(String pwd) {
        super.setPwd(pwd,getUserSP());
    }

    public String getMapType(){
       return super.getMapType(getUserSP());
    }

    public void setMapType(String mapType){
        super.setMapType(mapType,getUserSP());
    }

    public void setLogType(Integer logType){
        if(logType.equals("")){
            return;
        }
        super.setLogType(logType,getUserSP());
    }

    public void setDisplayYs(int isShow){
        // commit writes synchronously, so the value is on disk when this returns.
        sp.edit().putInt("ys",isShow).commit();
    }

    public int getDisplayYs(){
        return sp.getInt("ys",0);
    }

    public int getIconType(){
        // Returns 22 when no icon type has been saved.
        return sp.getInt("iconType",22);
    }

    public void setIconType(int iconType){
        sp.edit().putInt("iconType",iconType).commit();
    }

    @Override
    public int getLogType() {
        return super.getLogType(getUserSP());
    }

    public void setSortId(String sortId){
        // An empty sortId is ignored, so an empty string never replaces a saved value.
        if(sortId.equals("")){
            return;
        }
        super.setSortId(sortId,getUserSP());
    }
    @Override
    public String getSortId() {
        return super.getSortId(getUserSP());
    }

    @Override
    public void setUid(int uid) {
        super.setUid(uid,getUserSP());
    }

    @Override
    public int getUid() {
        return super.getUid(getUserSP());
    }

    public SharedPreferences getUserSP(){
        return sp;
    }



    /**
     * Adds or refreshes a remembered account in the JSON stored under userlist, shaped
     * {"list":[...]}. An entry with the same username is removed first and the new one is
     * appended, so each username appears once and the most recent login is last; saving "a" into
     * [a,b] gives [b,a]. account must be a JSON object with a username field. If any parse step
     * throws, account keeps its original value and that string is written instead.
     */
    public void setLoginInfo(String account){
        if(ExampleUtil.isEmpty(account)){
            return;
        }
       String userList= this.getLogInfo();
        try {
            JSONObject jsonObject=new JSONObject(userList);
            JSONArray jsonArray=jsonObject.getJSONArray("list");
            JSONObject accountJson=new JSONObject(account);
            for(int i=0;i<jsonArray.length();i++){
                JSONObject savedAccount=jsonArray.getJSONObject(i);
                if(accountJson.getString("username").equals(savedAccount.getString("username"))){
                    jsonObject.getJSONArray("list").remove(i);
                    break;
                }
            }
            jsonObject.getJSONArray("list").put(accountJson);
            account=jsonObject.toString();

        } catch (JSONException e) {
        }
        sp.edit().putString("userlist",account).commit();
    }

    /**
     * Removes the entry at position from the stored list, so position follows the order that
     * setLoginInfo keeps; a parse error leaves the stored value unchanged.
     */
    public void removeLoginInfo(int position){
        String userList= this.getLogInfo();
        try {
            JSONObject jsonObject=new JSONObject(userList);
            jsonObject.getJSONArray("list").remove(position);
            userList = jsonObject.toString();
            sp.edit().putString("userlist",userList).commit();
        } catch (JSONException e) {
        }
    }


    public String getLogInfo(){
        // Falls back to an empty list, so callers can parse a list array even before any account
        // has been saved.
        return sp.getString("userlist","{\"list\":[]}");
    }

    /************************网络连接*******************************/
    public void Login(String parData, final Handler handler){
        // When the response contains id, the whole response is saved as userinfo, the login type
        // is set to 1, and id is saved both as sortId and as an int uid. Only then does the
        // Handler get what=1 with the raw response. A response without id gives what=0 and a parse
        // failure gives what=-1. If id is not numeric, the earlier saves have already been made
        // when -1 is sent.
        new AsyncServices(mContext,State.POST,true).execute("https://api.tracker.example/android/userapi.ashx?method=logUser", parData, new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String Result) {
                try{
                    JSONObject jsonObject=new JSONObject(Result);
                    if(jsonObject.has("id")){
                        setUserinfo(Result);
                        setLogType(1);
                        setSortId(jsonObject.getString("id"));
                        setUid(Integer.parseInt(jsonObject.getString("id")));
                        Message msg = new Message();
                        msg.obj = Result;
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }else{
                        handler.sendEmptyMessage(0);
                    }
                }catch (Exception e){
                    handler.sendEmptyMessage(-1);
                }
            }
        });
    }


    /**
     * Both modify methods post the caller's form body unchanged and pass the raw response string
     * to the callback.
     */
    public void modifyPwd(String parData,final CallbackReslut callbackReslut){
        new AsyncServices(mContext,State.POST,true).execute("https://api.tracker.example/android/userapi.ashx?method=modifyUserByUser", parData, new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String Result) {
                callbackReslut.onCallResultStr(Result);
            }
        });
    }

    public void modifyNameByUser(String parData,final CallbackReslut callbackReslut){
        new AsyncServices(mContext,State.POST,true).execute("https://api.tracker.example/android/userapi.ashx?method=modifyNameByUser", parData, new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String Result) {
                callbackReslut.onCallResultStr(Result);
            }
        });
    }


}
