package com.garneno.gpsfind.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.garneno.gpsfind.R;
import com.garneno.gpsfind.dialog.LoadingDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.nio.charset.StandardCharsets;

import cz.msebera.android.httpclient.Header;

/**
 * Sends one request through HttpUtil and hands the reply text to OnResult on the main thread,
 * or "" when the request fails. While showLoading is true and the context is an Activity, a
 * LoadingDialog is shown until the reply comes.
 */
public class AsyncServices {

    /**
     * Java system property that, when set (e.g. "http://127.0.0.1:8080/"), replaces the scheme
     * and host (and port) of every server URL.
     */
    private static final String SERVER_PROPERTY = "gpsfind.server";

    private Context mContext;
    private State state;
    private boolean showLoading;
    private LoadingDialog loadingDialog;

    public AsyncServices(Context context, State state, boolean showLoading) {
        this.mContext = context;
        this.state = state;
        this.showLoading = showLoading;
    }

    /**
     * With the gpsfind.server property set, keeps the path and query of url and puts them under
     * that server: "https://api.example/android/userapi.ashx?method=CarList" becomes
     * "http://127.0.0.1:8080/android/userapi.ashx?method=CarList". Unset, url is returned as is.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.length() == 0) {
            return url;
        }
        int hostStart = url.indexOf("://");
        int pathStart = url.indexOf('/', hostStart < 0 ? 0 : hostStart + 3);
        String path = pathStart < 0 ? "" : url.substring(pathStart);
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + path;
    }

    /**
     * postData is an "a=b&c=d" string: it is split on '&' and each part on its first '=', and each
     * name and value is percent-decoded, so a value passed through Uri.encode arrives as typed,
     * '&' included.
     */
    public void execute(String url, String postData, final OnResult<String> onResult) {
        RequestParams params = new RequestParams();
        for (String pair : postData.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                params.put(Uri.decode(pair.substring(0, i)), Uri.decode(pair.substring(i + 1)));
            }
        }
        if (showLoading && mContext instanceof Activity) {
            loadingDialog = new LoadingDialog(mContext);
            loadingDialog.setMessage(mContext.getString(R.string.wait_response), R.mipmap.round_spinner_fade_07);
            loadingDialog.show();
        }
        // Bound to the main looper, so the result is delivered on the main thread.
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                dismissLoading();
                onResult.onResult(responseBody == null ? "" : new String(responseBody, StandardCharsets.UTF_8));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dismissLoading();
                onResult.onResult("");
            }
        };
        if (state == State.GET) {
            HttpUtil.get(serverUrl(url), params, handler);
        } else {
            HttpUtil.post(serverUrl(url), params, handler);
        }
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public interface OnResult<T> {
        void onResult(T result);
    }
}
