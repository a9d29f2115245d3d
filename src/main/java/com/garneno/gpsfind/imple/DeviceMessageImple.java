/*
 * Fetches paged device messages from the server's DeviceMessage method and deletes messages,
 * through a singleton reached by getInstance. getInstance stores the given Context in a static
 * field on every call, and each request uses whichever Context was stored last. loadDeviceMessage
 * parses the response into DeviceMessage objects and reports them to the caller's Handler. It also
 * updates the static page total that hasMore, hasOnMore and hasOffMore read, so those checks only
 * give a meaningful answer after a load has succeeded.
 */
package com.garneno.gpsfind.imple;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garneno.gpsfind.entity.DeviceMessage;
import com.garneno.gpsfind.utils.AsyncServices;
import com.garneno.gpsfind.utils.State;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceMessageImple {

    private static DeviceMessageImple deviceMessageImple;
    private static Context mContext;

    /**
     * Page size sent as pageSize, and also used to turn the server's total count into a page
     * count.
     */
    private static final int COUNT=50;
    /**
     * Total page count from the latest successful load. It is static, so it is shared by every
     * caller, and it starts at 0, which makes every hasMore check false until a load sets it.
     */
    private static int TOTALPAGE;

    public static DeviceMessageImple getInstance(Context mContext){
        if(deviceMessageImple==null) {
            deviceMessageImple = new DeviceMessageImple();
        }
        DeviceMessageImple.mContext=mContext;
        return deviceMessageImple;
    }

    public void loadDeviceMessage(int page, String where, String begin, final Handler handler){
        final List<DeviceMessage> deviceMessageList=new ArrayList<>();
        // Query values are concatenated without URL encoding, so where and begin must already be
        // in the form the server expects.
        String parData="strWhere="+where+"&begin="+begin+"&pageIndex="+page+"&pageSize="+COUNT;
        new AsyncServices(mContext,State.POST,true).execute("https://api.tracker.example/android/userapi.ashx?method=DeviceMessage", parData, new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String Result) {
                try{
                    JSONObject jsonObject =new JSONObject(Result);
                    // Handler outcomes: what=1 with the List<DeviceMessage> as obj; what=0 when
                    // cou is missing, not positive, or data is empty; what=-1 when parsing throws,
                    // including when any row lacks a field.
                    if(jsonObject.has("cou")){
                        if(jsonObject.getInt("cou")>0){
                            JSONArray Data=jsonObject.getJSONArray("data");
                            if (Data.length()>0){
                                for (int i=0;i<Data.length();i++){
                                    DeviceMessage message=new DeviceMessage();
                                    JSONObject messageJson=Data.getJSONObject(i);
                                    message.setId(messageJson.getInt("id"));
                                    message.setSend_id(messageJson.getString("send_id"));
                                    message.setSend_name(messageJson.getString("send_name"));
                                    message.setPublishTime(messageJson.getString("send_time"));
                                    // isread arrives as a string; lowercasing lets "True" or
                                    // "TRUE" parse as true, and any other text yields false.
                                    message.setIsread(Boolean.parseBoolean(messageJson.getString("isread").toLowerCase()));
                                    message.setType_id(messageJson.getInt("type_id"));
                                    message.setTitle(messageJson.getString("title"));
                                    message.setContents(messageJson.getString("content"));
                                    message.setLat(messageJson.getString("lat"));
                                    message.setLon(messageJson.getString("lon"));
                                    deviceMessageList.add(message);
                                }
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = deviceMessageList;

                                // Ceiling division of cou by COUNT, with at least one page. For
                                // cou=120, 120/50=2 plus 1 for the remainder 20, giving 3 pages;
                                // cou=100 gives 2; cou=30 gives 0, which is raised to 1.
                                TOTALPAGE=jsonObject.getInt("cou")/COUNT;
                                if(TOTALPAGE==0){
                                    TOTALPAGE=1;
                                }else if(jsonObject.getInt("cou")%COUNT!=0){
                                    TOTALPAGE+=1;
                                }
                                // TOTALPAGE is already updated when the Handler receives this
                                // message, so the Handler can call hasMore straight away.
                                handler.sendMessage(msg);
                            }else{
                                handler.sendEmptyMessage(0);
                            }
                        }else{
                            handler.sendEmptyMessage(0);
                        }
                    }else{
                        handler.sendEmptyMessage(0);
                    }
                }catch (Exception e){
                    handler.sendEmptyMessage(-1);
                }
            }
        });
    }

    public void deleteMessageAll(String imei, final CallbackReslut reslut){
        String parData="imei="+imei;
        new AsyncServices(mContext,State.POST,true).execute("https://api.tracker.example/android/userapi.ashx?method=DeleteMsg", parData, new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String Result) {

            }
        });

    }

    /**
     * Posts the single message id to the DeleteMsg method and passes the raw response string to
     * the callback without parsing it.
     */
    public void deleteMessageOne(int msgID, final CallbackReslut callbackReslut){
        String parData="msgID="+msgID;
        new AsyncServices(mContext,State.POST,true).execute("https://api.tracker.example/android/userapi.ashx?method=DeleteMsg", parData, new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String Result) {
                callbackReslut.onCallResultStr(Result);
            }
        });
    }

    /**
     * True when the given page number is below TOTALPAGE; with 3 pages, page 2 gives true and page
     * 3 gives false.
     */
    public boolean hasMore(int page){
        if(page<TOTALPAGE){
            return true;
        }
        return false;
    }

    /**
     * Static variant that makes the same test against the same shared TOTALPAGE.
     */
    public static boolean hasOnMore(int page){
        if(page<TOTALPAGE){
            return true;
        }
        return false;
    }

    /**
     * Static variant that makes the same test against the same shared TOTALPAGE.
     */
    public static boolean hasOffMore(int page){
        if(page<TOTALPAGE){
            return true;
        }
        return false;
    }
}
