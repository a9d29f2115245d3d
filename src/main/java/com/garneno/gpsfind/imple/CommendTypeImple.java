/*
 * Singleton that posts postData to GetCommendType with the loading indicator shown and gives the
 * raw reply string, unparsed, to a CallbackReslut. The instance is created once, while the context
 * used for requests is replaced on every getInstance call.
 */
package com.garneno.gpsfind.imple;

import android.content.Context;

import com.garneno.gpsfind.utils.AsyncServices;
import com.garneno.gpsfind.utils.State;

public class CommendTypeImple {

    private static CommendTypeImple commendTypeImple;
    private static Context mContext;

    public static CommendTypeImple getInstance(Context context) {
        if (commendTypeImple == null) {
            commendTypeImple = new CommendTypeImple();
        }
        mContext = context;
        return commendTypeImple;
    }


    public void loadCommType(String postData, final CallbackReslut callbackReslut) {
        String url = "https://api.example/android/userapi.ashx?method=GetCommendType";
        new AsyncServices(mContext, State.POST, true).execute(url, postData, new AsyncServices.OnResult<String>() {
            @Override
            public void onResult(String sValue) {
                callbackReslut.onCallResultStr(sValue);
            }
        });
    }
}
