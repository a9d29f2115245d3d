package com.garneno.gpsfind.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

/**
 * Asks the server for the newest app version. The handler gets what 0 with a String[]
 * {versionName, versionCode, apk url, apkName, content} when that version is newer than this app,
 * and what 1 otherwise (also for an empty or unreadable reply).
 */
public class DownloadInstallAppUtills {
    private static DownloadInstallAppUtills instance;
    private Context mContext;

    public static DownloadInstallAppUtills getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadInstallAppUtills();
        }
        instance.mContext = context;
        return instance;
    }

    /**
     * dir is where the caller will save the apk; the reply only names it.
     */
    public void getNewCodeName(String dir, final Handler handler) {
        String parData = "packgName=" + HttpUtil.packgName + "&apkName=" + HttpUtil.apkName;
        new AsyncServices(mContext, State.POST, false).execute(HttpUtil.HTTP_SERVER2 + "?method=GetAppVersion", parData, new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    int versionCode = json.getInt("versionCode");
                    int myVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                    if (versionCode > myVersionCode) {
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = new String[]{json.getString("versionName"), String.valueOf(versionCode),
                                AsyncServices.serverUrl(json.getString("url")), json.getString("apkName"), json.getString("content")};
                        handler.sendMessage(msg);
                        return;
                    }
                } catch (Exception e) {
                    Logger.e("getNewCodeName", e.toString());
                }
                handler.sendEmptyMessage(1);
            }
        });
    }
}
