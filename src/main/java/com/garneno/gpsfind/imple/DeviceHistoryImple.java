/*
 * Singleton that posts postData to HistoryList and parses the reply's list.history array into
 * DeviceHistory objects. The handler gets what 1 with the list, what 0 for an empty reply or an
 * empty array, and what -1 when the envelope fails to parse. The context is replaced on each
 * getInstance call.
 */
package com.garneno.gpsfind.imple;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garneno.gpsfind.entity.DeviceHistory;
import com.garneno.gpsfind.utils.AsyncServices;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.Logger;
import com.garneno.gpsfind.utils.State;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceHistoryImple {

    private static DeviceHistoryImple deviceHistoryImple;
    private static Context mContext;

    public static DeviceHistoryImple getInstance(Context context) {
        if (deviceHistoryImple == null) {
            deviceHistoryImple = new DeviceHistoryImple();
        }
        mContext = context;
        return deviceHistoryImple;
    }


    public void loadHistory(final String postData, String startDate, String endDate, final Handler handler) {
        String url = "https://api.example/android/userapi.ashx?method=HistoryList";
        new AsyncServices(mContext, State.POST, true).execute(url, postData, new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String sValue) {
                Log.d("========返回数据==========", sValue);
                try {
                    // Unlike CommendImple, this reports an empty reply as 0, the same code as an
                    // empty history.
                    if (ExampleUtil.isEmpty(sValue)) {
                        handler.sendEmptyMessage(0);
                        return;
                    }
                    JSONObject json = new JSONObject(sValue);
                    // Both list and history are required; a missing one throws and reports -1.
                    JSONArray jsonarray = json.getJSONObject("list").getJSONArray("history");
                    if (jsonarray.length() > 0) {
                        List<DeviceHistory> deviceHistories = new ArrayList<DeviceHistory>();
                        for (int i = 0; i < jsonarray.length(); i++) {
                            // Each item is parsed on its own, so a bad item is logged and skipped
                            // while the rest are still delivered.
                            try {
                                JSONObject temp = jsonarray.getJSONObject(i);
                                DeviceHistory deviceHistory = new DeviceHistory();
                                // Direction, speed, latitude and longitude are narrowed to float,
                                // which keeps about seven significant digits, so 31.2304567 is
                                // stored as roughly 31.230457.
                                deviceHistory.setDir((float) temp.getDouble("dir"));
                                deviceHistory.setSpeed((float) temp.getDouble("spe"));
                                deviceHistory.setLat((float) temp.getDouble("lat"));
                                deviceHistory.setLon((float) temp.getDouble("lon"));
                                deviceHistory.setIslac(temp.getInt("islac"));
                                deviceHistory.setGpstime(temp.getString("gpstime"));
                                deviceHistories.add(deviceHistory);
                            } catch (Exception e) {
                                Logger.e("loadHistory.for", e.toString());
                            }
                        }
                        // The list is sent as what 1 even if every item failed and it ended up
                        // empty.
                        Message message = new Message();
                        message.what = 1;
                        message.obj = deviceHistories;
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
