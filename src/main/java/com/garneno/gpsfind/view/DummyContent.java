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

    public static List<Device> offline = new ArrayList<Device>();
    public static List<Device> online = new ArrayList<Device>();
    public static List<Device> all = new ArrayList<Device>();

    public static List<Device> searchList = new ArrayList<Device>();

    private static final int COUNT = 100;
    /**
     * Shared by every call; the response handler advances it page by page.
     */
    private static int pageindex = 1;
    /**
     * Nothing in this class changes it, so the hasMore checks are true only for pages below 1.
     */
    private static int TOTALPAGE = 1;

    public static void generyData(int page, int treeNodeId, String mapType, Context context, final Handler handler){
        pageindex = page;
        String param = "sortID=" + treeNodeId + "&pageindex=" + pageindex +
                "&pagesize=" + COUNT + "&mapType=" + mapType;
        DeviceImple deviceImple = DeviceImple.getInstance(context);

        deviceImple.loadDevices(param, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A failure on any page aborts the whole load, leaving the lists with the pages
                // read so far.
                if (msg.what != 1){
                    handler.sendEmptyMessage(-1);
                    return;
                }
                try {
                    String rs = (String) msg.obj;
                    JSONObject obj = new JSONObject(rs).getJSONObject("list");
                    if (obj.has("car")){
                        searchList.clear();
                        // Only the first page resets the lists; later pages append.
                        if (pageindex == 1){
                            all.clear();
                            online.clear();
                            offline.clear();
                        }

                        JSONArray array = obj.getJSONArray("car");
                        for (int i = 0; i < array.length(); i++) {
                            // A device whose fields fail to parse is skipped and the rest of the
                            // page is kept.
                            try {
                                JSONObject obj1 = array.getJSONObject(i);
                                Device dd = new Device();
                                dd.setStatus(obj1.getString("sta"));
                                dd.setGpsname(obj1.getString("gpsname"));
                                String dir = obj1.getString("dir");
                                // An empty direction becomes 0; a non-numeric one throws and drops
                                // the device.
                                if (!dir.equals("")) dd.setDir(Float.parseFloat(dir));
                                else dd.setDir(0f);
                                dd.setImei(obj1.getString("imei"));
                                dd.setId(obj1.getInt("id"));
                                dd.setVol(obj1.getString("vol"));
                                dd.setIslac(obj1.getInt("islac"));
                                dd.setGpstime(obj1.getString("gpstime"));
                                dd.setItvtime(obj1.getString("itvtime"));
                                dd.setIsOnline(obj1.getString("isOnline"));
                                String speed = obj1.getString("spe");
                                if (ExampleUtil.isEmpty(speed)) speed = "0";
                                dd.setSpeed(Float.parseFloat(speed));

                                all.add(dd);
                                // Only the exact, case-sensitive "True" counts as online.
                                if (dd.getIsOnline().equals("True")){
                                    online.add(dd);
                                }else offline.add(dd);

                            } catch (Exception e) {
                                Log.e("==",e.toString());
                                continue;
                            }
                        }
                        // keep requesting further pages until an empty page comes back
                        if (array.length() > 0){
                            pageindex++;
                            String nextparam = "sortID=" + treeNodeId + "&pageindex=" + pageindex +
                                    "&pagesize=" + COUNT + "&mapType=" + mapType;
                            // Reuses this handler for the next page, so paging continues until a
                            // page comes back empty; with 250 devices, pages 1 to 3 return 100,
                            // 100 and 50, and page 4 ends it.
                            deviceImple.loadDevices(nextparam,this);
                        }else {
                            Message m = new Message();
                            m.what = 1;
                            // Passes the shared static list itself to the caller.
                            m.obj = all;
                            handler.sendMessage(m);
                        }
                    }
                    else
                        handler.sendEmptyMessage(-1);
                }catch (Exception e){
                    Logger.e("DummyContent.generyData",e.toString());
                    handler.sendEmptyMessage(-1);
                }

            }
        });

    }

    public static boolean hasMore(int currentpage){
        return currentpage < TOTALPAGE;
    }

    public static boolean hasOnMore(int currentpage){
        return currentpage < TOTALPAGE;
    }

    public static boolean hasOffMore(int currentpage){
        return currentpage < TOTALPAGE;
    }

    /**
     * A dummy item representing a piece of content.
     */
    public static class DummyItem {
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
            return status;
        }
    }

    /**
     * Adds position % 3 extra lines; position 5 gives two.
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
