/*
 * Fetches, parses and sends device commands through AsyncServices POST requests and reports the
 * results asynchronously. The two list loaders turn a JSON reply into a list of Commend and post
 * it to a Handler with what 1. They post what 0 when the reply has no data key, and what -1 when
 * it is empty or fails to parse. loadCommendAll also records the page total in a static field that
 * the hasMore checks read, so those checks reflect the last reply of loadCommendAll. sendCommend
 * passes the raw reply to a CallbackReslut.
 */
package com.garneno.gpsfind.imple;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garneno.gpsfind.entity.Commend;
import com.garneno.gpsfind.utils.AsyncServices;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.Logger;
import com.garneno.gpsfind.utils.State;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommendImple {
    private static CommendImple commendImple;
    private static Context mContext;

    /**
     * The instance is created once, but the context given on every call replaces the stored one,
     * so later requests use the most recent context.
     */
    public static CommendImple getInstance(Context context) {
        if (commendImple == null) {
            commendImple = new CommendImple();
        }
        mContext = context;
        return commendImple;
    }


    /**
     * Page size sent as pagesize and used as the divisor for the page total.
     */
    private static final int COUNT = 50;
    /**
     * Static page count that the hasMore checks compare against. It starts at 1; each reply of
     * loadCommendAll sets it from the reply's total count cou.
     */
    private static int TOTALPAGE = 1;


    /**
     * Posts postData to GetOrderList; the result arrives on the handler as what 1 with a List of
     * Commend, or as what 0 or what -1.
     */
    public void loadCommendAll(String postData, boolean showLoading, final Handler handler) {
        String url = "https://api.example/android/userapi.ashx?method=GetOrderList";  //获取指令列表
        new AsyncServices(mContext, State.POST, showLoading).execute(url, postData, new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String sValue) {
                Logger.d("CommendAll", sValue);
                // An empty reply is reported as -1, the same code as a parse failure.
                if (ExampleUtil.isEmpty(sValue)) {
                    handler.sendEmptyMessage(-1);
                    return;
                }
                try {
                    JSONObject temp = new JSONObject(sValue);
                    boolean hasKey = temp.has("data");
                    if (hasKey) {
                        // Ceiling division of the total count: cou 120 gives (120 + 49) / 50 = 3
                        // pages and cou 100 gives 2. A missing cou reads as 0 and gives 0, so
                        // every hasMore check returns false for page numbers from 0 up. This is
                        // set before the items are parsed, so it changes even when a later item
                        // turns the reply into -1.
                        TOTALPAGE = (temp.optInt("cou") + COUNT - 1) / COUNT;
                        List<Commend> commends = new ArrayList<Commend>();
                        JSONArray dataArray = temp.getJSONArray("data");
                        // Every field read below but sendTime is required. One missing or mistyped
                        // field in any item throws and turns the whole reply into -1.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject object = dataArray.getJSONObject(i);
                            Commend commend = new Commend();
                            commend.setCmd(object.getString("cmd"));
                            commend.setMsg(object.getString("msg"));
                            commend.setId(object.getInt("id"));
                            commend.setImei(object.getString("imei"));
                            commend.setMsg(object.getString("msg"));
                            // The required time field goes to send_time; sendTime is optional and
                            // becomes an empty string when absent.
                            commend.setSend_time(object.getString("time"));
                            commend.setSendTime(object.optString("sendTime"));
                            commend.setRespone_msg(object.getString("response_message"));
                            commend.setRespone_time(object.getString("response_time"));
                            // Boolean.parseBoolean yields true only for "true" in any case, so
                            // values like "1" or "yes" give false.
                            String isOK = object.getString("isOK").toLowerCase();
                            String isRevice = object.getString("isReceive").toLowerCase();
                            commend.setRevice(Boolean.parseBoolean(isRevice));
                            commend.setOK(Boolean.parseBoolean(isOK));
                            commends.add(commend);
                        }
                        Message message = new Message();
                        message.obj = commends;
                        message.what = 1;
                        handler.sendMessage(message);
                    } else {
                        // A reply that parses but has no data key is reported as 0, distinct from
                        // the -1 of a failure.
                        handler.sendEmptyMessage(0);
                    }
                } catch (JSONException e) {
                    handler.sendEmptyMessage(-1);
                }

            }
        });
    }

    /**
     * Builds form data such as imei=123&pageindex=2&pagesize=50 from the arguments as given, and
     * always shows the loading indicator.
     */
    public void loadCommendList(String IMEI, int PageIndex, Handler handler) {
        String postData = "imei=" + IMEI + "&pageindex=" + PageIndex + "&pagesize=" + COUNT;
        loadCommendAll(postData, true, handler);
    }

    /**
     * Same parsing and result codes as loadCommendAll, but against GetOrderListByCmd, without
     * sendTime and without touching TOTALPAGE.
     */
    public void loadCommend(final String postData, boolean showLoading, final Handler handler) {
        String url = "https://api.example/android/userapi.ashx?method=GetOrderListByCmd";  //按指令获取指令列表
        new AsyncServices(mContext, State.POST, showLoading).execute(url, postData, new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String sValue) {
                if (ExampleUtil.isEmpty(sValue)) {
                    handler.sendEmptyMessage(-1);
                    return;
                }
                try {
                    JSONObject temp = new JSONObject(sValue);
                    boolean hasKey = temp.has("data");
                    if (hasKey) {
                        List<Commend> commends = new ArrayList<Commend>();
                        JSONArray dataArray = temp.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject object = dataArray.getJSONObject(i);
                            Commend commend = new Commend();
                            commend.setCmd(object.getString("cmd"));
                            commend.setMsg(object.getString("msg"));
                            commend.setId(object.getInt("id"));
                            commend.setImei(object.getString("imei"));
                            commend.setMsg(object.getString("msg"));
                            commend.setSend_time(object.getString("time"));
                            commend.setRespone_msg(object.getString("response_message"));
                            commend.setRespone_time(object.getString("response_time"));
                            String isOK = object.getString("isOK").toLowerCase();
                            String isRevice = object.getString("isReceive").toLowerCase();
                            commend.setRevice(Boolean.parseBoolean(isRevice));
                            commend.setOK(Boolean.parseBoolean(isOK));
                            commends.add(commend);
                        }
                        Message message = new Message();
                        message.obj = commends;
                        message.what = 1;
                        handler.sendMessage(message);
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                } catch (JSONException e) {
                    handler.sendEmptyMessage(-1);
                }

            }
        });
    }

    /**
     * 发送指令
     *
     * @param postData
     * @param showLoading   是否显示
     * @param callbackReslut 回调
     */
    public void sendCommend(final String postData, boolean showLoading, final CallbackReslut callbackReslut) {
        // The reply goes to the callback as it is, whether empty or not.
        String url = "https://api.example/android/userapi.ashx?method=SendDeviceCmd";  //发送指令
        new AsyncServices(mContext, State.POST, showLoading).execute(url, postData, new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String sValue) {
                callbackReslut.onCallResultStr(sValue);
            }
        });
    }


    /**
     * With TOTALPAGE 3, page numbers 1 and 2 return true and 3 returns false.
     */
    public boolean hasMore(int pagenumber) {
        return pagenumber < TOTALPAGE;
    }

    /**
     * Uses the same comparison as hasMore, against the same shared total.
     */
    public boolean hasOnMore(int pagenumber) {
        return pagenumber < TOTALPAGE;

    }

    public boolean hasOffMore(int pagenumber) {
        return pagenumber < TOTALPAGE;
    }
}
