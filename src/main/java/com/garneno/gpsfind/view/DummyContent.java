/*
 * Loads the device list page by page through DeviceImple and parses each JSON "car" entry into a
 * Device. The devices land in shared static lists: all, plus the online and offline subsets. One
 * callback Handler keeps asking for the next page until an empty page comes back. It then reports
 * success to the caller's handler with what=1. Failures are reported as what=-1.
 */
package com.garneno.gpsfind.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garneno.gpsfind.entity.Device;
import com.garneno.gpsfind.imple.DeviceImple;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DummyContent {

    /**
     * Static lists shared by every caller; each parsed device goes into all and into exactly one
     * of online or offline.
     */
    public static List<Device> offline = new ArrayList<Device>();
    public static List<Device> online = new ArrayList<Device>();
    public static List<Device> all = new ArrayList<Device>();

    /**
     * Cleared on every parsed page; nothing in this class adds to it.
     */
    public static List<Device> searchList = new ArrayList<Device>();

    private static final int COUNT = 100;
    /**
     * Static page cursor, set by generyData and advanced inside the callback, so every call shares
     * it.
     */
    private static int pageindex = 1;
    private static int TOTALPAGE = 1;

    /**
     * Starts the paged load at the given page. The caller's handler later gets what=1 with obj set
     * to the all list, or an empty message with what=-1.
     */
    public static void generyData(int page, int treeNodeId, String mapType, Context context, final Handler handler){
        pageindex = page;
        String param = "sortID=" + treeNodeId + "&pageindex=" + pageindex +
                "&pagesize=" + COUNT + "&mapType=" + mapType;
        DeviceImple deviceImple = DeviceImple.getInstance(context);

        // This anonymous Handler is passed again as `this` for each following page, so every page
        // is parsed by the same code.
        deviceImple.loadDevices(param, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Anything other than 1 counts as a failed request and ends the chain with -1.
                if (msg.what != 1){
                    handler.sendEmptyMessage(-1);
                    return;
                }
                try {
                    String rs = (String) msg.obj;
                    JSONObject listJson = new JSONObject(rs).getJSONObject("list");
                    // A response without a "car" array ends the chain with -1 instead of
                    // finishing.
                    if (listJson.has("car")){
                        searchList.clear();
                        // The lists are reset only when the load begins at page 1; starting at a
                        // later page appends to what is already held.
                        if (pageindex == 1){
                            all.clear();
                            online.clear();
                            offline.clear();
                        }

                        JSONArray array = listJson.getJSONArray("car");
                        for (int i = 0; i < array.length(); i++) {
                            // Each entry has its own try, so a missing key or unparsable number
                            // drops only that device and the loop goes on.
                            try {
                                JSONObject carJson = array.getJSONObject(i);
                                Device device = new Device();
                                device.setStatus(carJson.getString("sta"));
                                device.setGpsname(carJson.getString("gpsname"));
                                String dir = carJson.getString("dir");
                                // An empty direction is stored as 0.
                                if (!dir.equals("")) device.setDir(Float.parseFloat(dir));
                                else device.setDir(0f);
                                device.setImei(carJson.getString("imei"));
                                device.setId(carJson.getInt("id"));
                                device.setVol(carJson.getString("vol"));
                                device.setIslac(carJson.getInt("islac"));
                                device.setGpstime(carJson.getString("gpstime"));
                                device.setItvtime(carJson.getString("itvtime"));
                                device.setIsOnline(carJson.getString("isOnline"));
                                String speed = carJson.getString("spe");
                                // An empty speed becomes 0, but text that is not a number throws
                                // and the device is skipped.
                                if (ExampleUtil.isEmpty(speed)) speed = "0";
                                device.setSpeed(Float.parseFloat(speed));

                                all.add(device);
                                // Only the exact string "True" counts as online; "true", "False"
                                // or anything else puts the device in offline.
                                if (device.getIsOnline().equals("True")){
                                    online.add(device);
                                }else offline.add(device);

                            } catch (Exception e) {
                                Log.e("==",e.toString());
                                continue;
                            }
                        }
                        // keep requesting further pages until an empty page comes back
                        if (array.length() > 0){
                            // With pages of 100, 40 and 0 cars, requests go out for pages 1, 2 and
                            // 3, and the final message carries 140 devices.
                            pageindex++;
                            String nextparam = "sortID=" + treeNodeId + "&pageindex=" + pageindex +
                                    "&pagesize=" + COUNT + "&mapType=" + mapType;
                            deviceImple.loadDevices(nextparam,this);
                        }else {
                            // The message carries the static all list itself, which a later call
                            // starting at page 1 will clear.
                            Message m = new Message();
                            m.what = 1;
                            m.obj = all;
                            handler.sendMessage(m);
                        }
                    }
                    else
                        handler.sendEmptyMessage(-1);
                }catch (Exception e){
                    // Malformed JSON at the top level ends the chain with -1.
                    Logger.e("DummyContent.generyData",e.toString());
                    handler.sendEmptyMessage(-1);
                }

            }
        });

    }

    /**
     * Compares against TOTALPAGE, which starts at 1, so with that value any page of 1 or more
     * returns false.
     */
    public static boolean hasMore(int currentpage){
        return currentpage < TOTALPAGE;
    }

    /**
     * Same comparison as hasMore.
     */
    public static boolean hasOnMore(int currentpage){
        return currentpage < TOTALPAGE;
    }

    /**
     * Same comparison as hasMore.
     */
    public static boolean hasOffMore(int currentpage){
        return currentpage < TOTALPAGE;
    }

    /**
     * A dummy item representing a piece of content.
     */
    public static class DummyItem {
        /**
         * Immutable fields set once in the constructor.
         */
        public final String status;
        public final String name;
        public final String details;

        public DummyItem(String name, String status, String details) {
            this.status = status;
            this.name = name;
            this.details = details;
        }

        @Override
        public String toString() {
            // Returns status, not name, so anything that shows the item as text shows its status.
            return status;
        }
    }

    /**
     * Adds position % 3 extra lines; position 5 gives the header plus two extra lines.
     */
    private static String makeDetails(int position) {
        StringBuilder builder = new StringBuilder();
        builder.append("Details about Item: ").append(position);
        for (int i = 0; i < position % 3; i++) {
            builder.append("\nMore details information here.");
        }
        return builder.toString();
    }
}
