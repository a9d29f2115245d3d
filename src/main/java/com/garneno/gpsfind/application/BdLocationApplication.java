/*
 * Application subclass that starts the map, push and file download libraries once per process and
 * keeps a static handle to itself, so code without a context, such as the nested permission
 * listener, can reach the application context. onCreate stores the instance before anything else,
 * so getInstance returns null until the framework has created the application.
 */
package com.garneno.gpsfind.application;

import android.app.Application;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.lbsapi.BMapManager;
import com.baidu.lbsapi.MKGeneralListener;
import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.liulishuo.filedownloader.FileDownloader;

public class BdLocationApplication extends Application {

	public BMapManager mBMapManager = null;

	private static BdLocationApplication mInstance = null;

	public static BdLocationApplication getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(this);
		}
		// After these two calls the map SDK is initialized and uses BD09LL coordinates for later
		// map calls.
		SDKInitializer.initialize(getApplicationContext());

		SDKInitializer.setCoordType(CoordType.BD09LL);

		//极光注册
		JPushInterface.init(getApplicationContext());

		//文件下载
		FileDownloader.init(this);
	}

	// 事件监听，用来处理授权验证错误
	public static class MyGeneralListener implements MKGeneralListener {
		@Override
		public void onGetPermissionState(int iError) {
			// Zero means the key check passed; any other code is shown to the user with the error
			// number appended.
			if (iError != 0) {
				Toast.makeText(BdLocationApplication.getInstance().getApplicationContext(),
						"请在AndoridManifest.xml中输入正确的授权Key,并检查您的网络连接是否正常！error: "+iError, Toast.LENGTH_LONG).show();
			}
			else{
				Toast.makeText(BdLocationApplication.getInstance().getApplicationContext(),
						"key认证成功", Toast.LENGTH_LONG).show();
			}
		}
	}
}
