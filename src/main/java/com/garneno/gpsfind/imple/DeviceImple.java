/*
 * Wraps device requests as AsyncServices POST calls: a device list, single device details,
 * password and folder changes, and login by IMEI. loadDevices parses the car list through setList
 * into Device objects, and loadDevieInfo parses one device through getDeviceInfo. Both post to a
 * Handler, as does LoginImei after writing its reply into UserImple. The password and folder calls
 * hand the raw reply to a CallbackReslut. All requests use the static context from the latest
 * getInstance call.
 */
package com.garneno.gpsfind.imple;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garneno.gpsfind.entity.Device;
import com.garneno.gpsfind.utils.AsyncServices;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.Logger;
import com.garneno.gpsfind.utils.State;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceImple {
    private static DeviceImple deviceImple;
    private static Context mContext;
    private static UserImple userImple;

    /**
     * The context is stored before the singleton check, so every call replaces it. The UserImple
     * used by LoginImei is also fetched again with that context.
     */
    public static DeviceImple getInstance(Context context) {
        mContext = context;
        if (deviceImple == null) {
            deviceImple = new DeviceImple();
        }
        userImple = UserImple.getInstance(mContext);
        return deviceImple;
    }

    /**
     * what 1 carries a non-empty List of Device, and what 0 means the car array was empty. what -1
     * covers a missing car key and any exception, including a missing list object or a bad field
     * in any one device, which drops the whole list.
     */
    public void loadDevices(String postData, boolean isLoading, final Handler handler) {
        String url = "https://api.example/android/userapi.ashx?method=CarList";
        new AsyncServices(mContext, State.POST, isLoading).execute(url, postData, new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String sValue) {
                try {
                    JSONObject temp = new JSONObject(sValue);
                    JSONObject listObject = temp.getJSONObject("list");
                    if (listObject.has("car")) {
                        JSONArray jsonArray = listObject.getJSONArray("car");
                        if (jsonArray.length() > 0) {
                            List<Device> devices = new ArrayList<Device>();
                            setList(devices, jsonArray);
                            Message message = new Message();
                            message.what = 1;
                            message.obj = devices;
                            handler.sendMessage(message);
                        } else {
                            handler.sendEmptyMessage(0);
                        }
                    } else {
                        handler.sendEmptyMessage(-1);
                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(-1);
                }
            }
        });
    }

    /**
     * 加载所有设备
     *
     * @param postData
     * @param handler
     */
    public void loadDevices(String postData, final Handler handler) {
        String url = "https://api.example/android/userapi.ashx?method=CarList";
        new AsyncServices(mContext, State.POST, true).execute(url, postData, new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String sValue) {
                Message message = new Message();
                message.what = 1;
                message.obj = sValue;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * 修改设备密码
     *
     * @param postData
     * @param callbackReslut
     */
    public void modifyDevicePwd(String postData, final CallbackReslut callbackReslut) {
        String url = "https://api.example/android/userapi.ashx?method=modifyDevicePwd";
        new AsyncServices(mContext, State.POST, true).execute(url, postData, new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String sValue) {
                //修改密码
                callbackReslut.onCallResultStr(sValue);
            }
        });
    }

    /**
     * 加载单个设备信息
     *
     * @param postData
     * @param handler
     */
    public void loadDevieInfo(String postData, final Handler handler) {
        // Posts what 1 every time; obj is the Device from getDeviceInfo, which can be null, so
        // receivers must check obj rather than what.
        String url = "https://api.example/android/userapi.ashx?method=DeviceInfo";

        new AsyncServices(mContext, State.POST, true).execute(url, postData, new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String sValue) {
                //加载单个设备信息
                Device device = getDeviceInfo(sValue);
                Message message = new Message();
                message.what = 1;
                message.obj = device;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * 解析单个设备信息
     *
     * @return
     */
    private Device getDeviceInfo(String sValue) {
        // Returns null when the reply lacks sn or is not a JSON object. Once sn is present, a
        // missing required field stops parsing and returns the device with only the fields read
        // before it; for example, when lbs is missing, lasttime, iccid and wifi stay unset.
        Device device = null;
        try {
            JSONObject temp = new JSONObject(sValue);
            if (temp.has("sn")) {
                device = new Device();
                device.setGpsname(temp.getString("gpsname"));//gps名称
                device.setImei(temp.getString("sn"));       //imei
                device.setTel(temp.getString("mob"));       //设备关联手机号，用于短信唤醒
                device.setIcotype(temp.getInt("icon"));     //icon;类型
                device.setDeviceType(temp.getString("uid"));//设备型号
                device.setLbs(temp.getBoolean("lbs"));      //lbs
                device.setLasttime(temp.getString("lasttime"));    //最后在线时间
                // Without iccid, the mob value fills iccid too.
                if (temp.has("iccid"))
                    device.setIccid(temp.getString("iccid"));
                else
                    device.setIccid(temp.getString("mob"));
                device.setWifi(temp.getBoolean("wifi"));    //wifi
                // drivename is optional and stays unset when absent.
                if (temp.has("drivename"))
                    device.setDrivename(temp.getString("drivename"));
            }
        } catch (JSONException e) {
            Logger.e("getDeviceInfo", e.toString());
        }
        return device;
    }

    /**
     * 修改设备文件夹
     *
     * @param postData       修改文件夹
     * @param callbackReslut
     */
    public void modifyDeviceFolder(String postData, final CallbackReslut callbackReslut) {
        String url = "https://api.example/android/userapi.ashx?method=UpdataDevice";
        new AsyncServices(mContext, State.POST, true).execute(url, postData, new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String sValue) {
                callbackReslut.onCallResultStr(sValue);
            }
        });
    }


    /**
     * Throws on the first missing or mistyped field and leaves the devices added so far in the
     * list; loadDevices then reports -1.
     */
    private void setList(List<Device> devices, JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            Device device = new Device();
            JSONObject temp = jsonArray.getJSONObject(i);

            device.setStatus(temp.getString("sta"));
            device.setGpsname(temp.getString("gpsname"));
            // An empty dir becomes 0. Any other text goes through Float.parseFloat, whose
            // NumberFormatException for non-numeric text also ends in -1 in loadDevices.
            String dir = temp.getString("dir");
            if (!dir.equals(""))
                device.setDir(Float.parseFloat(dir));
            else
                device.setDir(0);
            device.setImei(temp.getString("imei"));
            device.setId(temp.getInt("id"));
            // weidu and jindu fill lat and lon, while the reply's lat and lon fill newlat and
            // newlon.
            device.setLat(temp.getDouble("weidu"));
            device.setLon(temp.getDouble("jindu"));
            device.setNewlat(temp.getDouble("lat"));
            device.setNewlon(temp.getDouble("lon"));
            device.setGps(temp.getInt("gps"));
            device.setGprs(temp.getInt("gprs"));
            device.setTel(temp.getString("tel"));
            device.setLasttime(temp.getString("lasttime"));
            device.setGpstime(temp.getString("gpstime"));
            device.setVol(temp.getString("vol"));
            device.setIcotype(temp.getInt("iconType"));
            device.setItvtime(temp.getString("itvtime"));
            device.setDeviceType(temp.getString("deviceType"));
            device.setIslac(temp.getInt("islac"));
            device.setIsOnline(temp.getString("isOnline"));
            String spe = temp.getString("spe");
            device.setAddre(temp.getString("addre"));
            // An empty spe reads as speed 0.
            if (ExampleUtil.isEmpty(spe))
                spe = "0";
            device.setSpeed(Float.parseFloat(spe));
            devices.add(device);
        }
    }

    /**
     * On a reply with id, the whole reply string is saved as user info along with log type 0, sn
     * as the sort id and sortID as the uid. Then what 1 carries the raw reply; what 0 means no id,
     * and -1 a parse failure.
     */
    public void LoginImei(String postData, final Handler handler) {
        String url = "https://api.example/android/userapi.ashx?method=LoginImei";
        new AsyncServices(mContext, State.POST, true).execute(url, postData, new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String sValue) {
                try {
                    JSONObject temp = new JSONObject(sValue);
                    if (temp.has("id")) {
                        userImple.setUserinfo(sValue);
                        userImple.setLogType(0);
                        // These run in order, so a missing sn or sortID throws after user info and
                        // log type were already saved, and the handler still gets -1.
                        userImple.setSortId(temp.getString("sn"));
                        userImple.setUid(temp.getInt("sortID"));
                        Message message = new Message();
                        message.obj = sValue;
                        message.what = 1;
                        handler.sendMessage(message);
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(-1);
                }

            }
        });
    }

}
