/*
 * Lists, deletes and downloads a device's recorded audio clips through the server's user API, via
 * a singleton whose static Context is replaced on each getInstance call. loadVoiceAll builds Voice
 * objects from the GetAmrList response, sorts them newest first and posts them to a Handler. The
 * delete methods forward the raw response to a CallbackReslut.
 */
package com.garneno.gpsfind.imple;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.garneno.gpsfind.entity.Voice;
import com.garneno.gpsfind.utils.AsyncServices;
import com.garneno.gpsfind.utils.ExampleUtil;
import com.garneno.gpsfind.utils.FileDownLoaderCallBack;
import com.garneno.gpsfind.utils.FileUtils;
import com.garneno.gpsfind.utils.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceImple {

    private static VoiceImple voiceImple;
    private static Context mContext;

    public static VoiceImple getInstance(Context mContext){
        if(voiceImple==null) {
            voiceImple = new VoiceImple();
        }
        VoiceImple.mContext=mContext;
        return voiceImple;
    }

	/**
	 * showLoading is passed as AsyncServices' third argument, which the other requests here fix at
	 * true. Handler results: what=0 for an empty response, what=1 with the sorted List<Voice>, and
	 * what=-1 on a JSONException.
	 */
	public void loadVoiceAll(final String imei, boolean showLoading, final Handler handler){
		String parData="imei="+imei+"&"+"type=1";
		AsyncServices services=new AsyncServices(mContext,State.POST,showLoading);
		final List<Voice> voiceList=new ArrayList<>();
        services.execute("https://api.tracker.example/android/userapi.ashx?method=GetAmrList", parData, new AsyncServices.OnResult<String>() {
			@Override
			public void onResult(String Result) {
                if(ExampleUtil.isEmpty(Result)){
                    handler.sendEmptyMessage(0);
                    return;
                }
				try {
					JSONObject resultJson = new JSONObject(Result);
					JSONArray DATA = resultJson.getJSONArray("amr");
					for (int i = 0; i < DATA.length(); i++) {
						JSONObject data = DATA.getJSONObject(i);
						Voice voice = new Voice();
						// Ids count from 1 in server order and are assigned before sorting, so
						// after the sort they no longer run in sequence. Every clip gets a fixed
						// length of 20 seconds, and its playback path is built from the imei and
						// the file name.
						voice.setId(i + 1);
						voice.setSeconds(20);
                        voice.setPath("http://amr.tracker.example/" +imei+ "/" + data.getString("name"));
						voice.setName( data.getString("name"));
						voice.setTime( data.getString("time"));
                        voiceList.add(voice);
					}

					Collections.sort(voiceList, new Comparator<Voice>() {
						@Override
						public int compare(Voice voice1, Voice voice2) {
							// The arguments are reversed to give descending order. The comparison
							// is on the time strings, so it matches chronological order only when
							// all times share one fixed-width format; for example, "10:05" sorts
							// before "09:30".
							return voice2.getTime().compareTo(voice1.getTime());
						}
					});

					Message message=new Message();
					message.what=1;
					message.obj= voiceList;
					handler.sendMessage(message);
				} catch (JSONException e) {
                    handler.sendEmptyMessage(-1);
				}
			}
		});
	}

	public void deleteAmrAll(final String imei, final CallbackReslut reslut){
		String data = "imei=" + imei;
		AsyncServices services=new AsyncServices(mContext,State.POST,true);
		services.execute("https://api.tracker.example/android/userapi.ashx?method=DelAmrAll", data, new AsyncServices.OnResult<String>() {
			@Override
			public void onResult(String Result) {
				reslut.onCallResultStr(Result);
            }
		});
	}

	/**
	 * para is the complete form body, built by the caller.
	 */
	public void deleteAmrOne(String para,final CallbackReslut reslut){
		AsyncServices services=new AsyncServices(mContext,State.POST,true);
		services.execute("https://api.tracker.example/android/userapi.ashx?method=DelAmrList", para, new AsyncServices.OnResult<String>() {
			@Override
			public void onResult(String Result) {
				reslut.onCallResultStr(Result);
			}
		});
	}


	/**
	 * The download URL is built from id and phone, and the file goes to a fixed external storage
	 * directory. The progress, error and completion callbacks take no action, so the caller hears
	 * nothing back.
	 */
	public void downloadFleAmr(String id,String phone){
		final String path = "https://api.tracker.example/" + id + "/" +phone;
		final String sdPath = "/mnt/sdcard/tracker";
		FileUtils.getInstance().startDownLoadFileSingle(path,sdPath, new FileDownLoaderCallBack() {
			@Override
			public void downLoadProgress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

			}

			@Override
			public void downLoadError(BaseDownloadTask task, Throwable e) {

			}

			@Override
			public void downLoadCompleted(BaseDownloadTask task) {

			}
		});
	}


}
