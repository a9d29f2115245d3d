/*
 * Loads, deletes and saves a device's safe areas through the server's user API, via a singleton
 * whose static Context is replaced on each getInstance call. loadSafes turns the GetSafeList
 * response into DeviceSafe objects and reports them to a Handler. Deletion and modification
 * forward the raw response string to a CallbackReslut without parsing it.
 */
package com.garneno.gpsfind.imple;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garneno.gpsfind.entity.DeviceSafe;
import com.garneno.gpsfind.utils.AsyncServices;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.State;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceSafeImple {

    private static DeviceSafeImple deviceSafeImple;
    private static Context mContext;

    public static DeviceSafeImple getInstance(Context mContext){
        if(deviceSafeImple==null){
            deviceSafeImple = new DeviceSafeImple();
        }
        DeviceSafeImple.mContext=mContext;
        return deviceSafeImple;
    }

    /**
     * parData is sent as-is, so the caller builds the whole form body. The Handler gets what=1
     * with a List<DeviceSafe>, which is empty when data has no rows, or what=-1 when the response
     * is empty or any field is missing or malformed.
     */
    public void loadSafes(String parData, final Handler handler){
        AsyncServices services =new AsyncServices(mContext,State.POST,true);
        services.execute("https://api.tracker.example/android/userapi.ashx?method=GetSafeList", parData, new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String Result) {
                if(!ExampleUtil.isEmpty(Result)){
                    try{
                        JSONObject jsonObject=new JSONObject(Result);
                        JSONObject list=jsonObject.getJSONObject("list");
                        JSONArray DATA=list.getJSONArray("data");
                        List<DeviceSafe> safes=new ArrayList<>();
                        for (int i=0;i<DATA.length();i++){
                            JSONObject safeJson=DATA.getJSONObject(i);
                            DeviceSafe safe=new DeviceSafe();
                            safe.setId(safeJson.getInt("id"));
                            // The imei comes from the enclosing list object, not from each row, so
                            // every safe in one response gets the same imei.
                            safe.setImei(list.getString("imei"));
                            String[] latlng=safeJson.getString("latlng").split(",");
                            // Both coordinates are rounded to four decimals with Locale.US, so the
                            // decimal separator stays a dot in any device locale; for example,
                            // "22.543219,114.057861" becomes "22.5432,114.0579". A value with no
                            // comma throws ArrayIndexOutOfBoundsException, which the catch turns
                            // into what=-1.
                            safe.setLatlng(String.format(Locale.US,"%.4f",Double.parseDouble(latlng[0]))+","+String.format(Locale.US,"%.4f",Double.parseDouble(latlng[1])));
                            safe.setRegion(safeJson.getInt("region"));
                            safe.setTypeID(safeJson.getInt("model"));
                            safe.setAddre(safeJson.getString("address"));
                            safe.setSafeName(safeJson.getString("safeName"));
                            safes.add(safe);
                        }
                        Message message = new Message();
                        message.what = 1;
                        message.obj = safes;
                        handler.sendMessage(message);
                    }catch (Exception e){
                        handler.sendEmptyMessage(-1);
                    }
                }else{
                    handler.sendEmptyMessage(-1);
                }
            }
        });
    }



    public void loadSafesById(int id, final Handler handler){
        AsyncServices services =new AsyncServices(mContext,State.POST,true);
        services.execute("https://api.tracker.example/android/userapi.ashx?method=LoginImei", "", new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String Result) {
            }
        });
    }


    /**
     * Sends only id; imei is not part of the request. The boolean is returned right away and does
     * not carry the server's answer, which arrives later through the callback.
     */
    public boolean deletedSafe(int id, String imei , final CallbackReslut callbackReslut) {
        String parData="id="+id;
        AsyncServices services =new AsyncServices(mContext,State.POST,true);
        services.execute("https://api.tracker.example/android/userapi.ashx?method=DeleteSafe", parData, new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String Result) {
                callbackReslut.onCallResultStr(Result);
            }
        });
        return false;
    }

    /**
     * type is appended to the URL as the API method name, so one method serves whichever save or
     * update operation the caller names.
     */
    public void modifySafe(String parData,String type,final CallbackReslut callbackReslut) {
        String url="https://api.tracker.example/android/userapi.ashx?method="+type;
        AsyncServices service = new AsyncServices(mContext, State.POST, true);
        service.execute(url, parData, new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String Result) {
                callbackReslut.onCallResultStr(Result);
            }
        });
    }
}
