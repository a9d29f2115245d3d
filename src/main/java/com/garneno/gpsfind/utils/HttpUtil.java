/*
 * Wraps one shared asynchronous HTTP client so that every GET and POST goes through the same
 * configured instance. The overloads differ only in whether query parameters are passed and which
 * handler type decodes the reply. Each call returns at once, and the handler receives the result
 * later. Server address constants and a Bitmap-to-Base64 helper sit alongside.
 */
package com.garneno.gpsfind.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.ByteArrayOutputStream;

public class HttpUtil {
    public static final String apkName = "gpsfind_new";
    public static final String packgName = "com.garneno.gpsfind";
    public static final String HTTP_SERVER = "https://api.gps-service.example/";
    public static final String HTTP_SERVER2 = "https://api.gps-service.example/android/userapi.ashx";
    public static final String HTTP_AMR_SERVER = "http://media.gps-service.example/";
    /**
     * Static and shared by every call, including those made through getClient, so a setting
     * changed on it affects all later requests.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    static {
        // Runs once when the class loads, before any request. The value is in milliseconds, so
        // 11000 is eleven seconds.
        client.setTimeout(11000);   //设置链接超时
    }

    public static void get(String urlString, AsyncHttpResponseHandler res)   //用一个完整url获取一个string对象
    {
        client.get(urlString, res);
    }

    public static void get(String urlString, RequestParams params, AsyncHttpResponseHandler res)   //url里面带参数
    {
        client.get(urlString, params, res);
    }

    public static void get(String urlString, JsonHttpResponseHandler res)   //不带参数，获取json对象或者数组
    {
        client.get(urlString, res);
    }

    public static void get(String urlString, RequestParams params, JsonHttpResponseHandler res)   //带参数，获取json对象或者数组
    {
        client.get(urlString, params, res);
    }

    public static void get(String uString, BinaryHttpResponseHandler bHandler)   //下载数据使用，会返回byte数据
    {
        client.get(uString, bHandler);
    }

    public static AsyncHttpClient getClient()
    {
        return client;
    }

    /**
     * @description 通过post一般上传表单内容
     * @param uString
     * @param params
     * @param res
     */
    public static void post(String uString, RequestParams params, ResponseHandlerInterface res) {
        client.post(uString, params, res);
    }
    public static String BitmapToString(Bitmap bitmap){
        //将Bitmap转换成字符串
        ByteArrayOutputStream bStream=new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect and the whole image is kept. A null
        // bitmap throws here.
        bitmap.compress(Bitmap.CompressFormat.PNG,100,bStream);
        byte[] bytes=bStream.toByteArray();
        // DEFAULT flags insert line breaks into the encoded text.
        return Base64.encodeToString(bytes,Base64.DEFAULT);
    }
}
