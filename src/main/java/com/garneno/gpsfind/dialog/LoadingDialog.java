/*
 * Loading dialog that shows a message beside an icon turning once per second, in a square window
 * one third of the screen width wide. Callers must call setMessage before the dialog is first
 * shown, because onCreate reads the stored text and image id only once when it builds the views.
 * show does nothing while the owning activity is finishing, and dismiss stops the animation before
 * closing.
 */
package com.garneno.gpsfind.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.garneno.gpsfind.R;

public class LoadingDialog extends ProgressDialog {

    private static final String TAG = "LoadingDialog";
	private Context mContext;

	private String mMessage;
	private int mImageId;
	private RotateAnimation mRotateAnimation;

	private boolean mCancelable;
	
	/**
	 * Only stores the values; they take effect if set before the first show, since initView fills
	 * the views just once.
	 */
	public void setMessage(String message,int imageId){
		this.mMessage=message;
		this.mImageId=imageId;
	}

	public LoadingDialog(Context context) {
		// Uses the LoadingDialog theme and makes the dialog not cancelable.
		this(context, R.style.LoadingDialog, false);
	}

	/**
	 * The context is kept for show, which casts it to Activity, so it must be an Activity.
	 */
	public LoadingDialog(Context context, int theme, boolean cancelable) {
		super(context, theme);

		mContext = context;
		mCancelable = cancelable;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate: ");

		initView();
	}

	private void initView() {
		setContentView(R.layout.dialog_layout);

		// 设置dialog高度和宽度
		Window window = getWindow();
		int windowWidth = window.getWindowManager().getDefaultDisplay().getWidth();
		WindowManager.LayoutParams param = window.getAttributes();
		// Alpha 0.3 makes the whole dialog window mostly transparent.
		param.alpha = 0.3f;
		// For example, on a display 1080 pixels wide the dialog is 360 by 360 pixels.
		param.width = windowWidth / 3;
		param.height = param.width;
		window.setAttributes(param);

		setCancelable(mCancelable);
		
		TextView tv_loading = (TextView) findViewById(R.id.tv_loading);
		ImageView iv_loading = (ImageView) findViewById(R.id.iv_loading);

		tv_loading.setText(mMessage);
		iv_loading.setImageResource(mImageId);

		// Measuring with unspecified specs gives the image size before layout, so the pivot at
		// half its width and height puts the rotation at the image centre.
		iv_loading.measure(0, 0); // 通知父控件需要的尺寸
		mRotateAnimation = new RotateAnimation(0, 360, iv_loading.getMeasuredWidth() / 2,
											   iv_loading.getMeasuredHeight() / 2);
		mRotateAnimation.setInterpolator(new LinearInterpolator()); // 设置线性插值器
		mRotateAnimation.setDuration(1000);
		mRotateAnimation.setRepeatCount(Animation.INFINITE);

		iv_loading.startAnimation(mRotateAnimation);
	}

	@Override
	public void show() {
		Activity activity = (Activity) mContext;

		if (!activity.isFinishing()) { // 如果activity没有销毁
			super.show();
		}
	}

	@Override
	public void dismiss() {
        if (mRotateAnimation != null) {
            mRotateAnimation.cancel(); // 停止动画
        }
		super.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is never passed on to the default handling; it is reported as handled
			// only when the dialog is cancelable.
			return mCancelable;
		}
		return super.onKeyDown(keyCode, event);
	}
}
