/*
 * Relays push service custom messages to the home screen, but only while DiskActivity is in the
 * foreground. The message text and its extras string are copied into an in-app broadcast.
 */
package com.garneno.gpsfind.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.jpush.android.api.JPushInterface;

import com.garneno.gpsfind.ui.DiskActivity;

/**
 * 推送自定义消息接收：前台显示首页时，把消息与附加字段转给 DiskActivity 的 MESSAGE_RECEIVED_ACTION。
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions, and messages that arrive while DiskActivity is not in the foreground, are
		// dropped with nothing else done.
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()) && DiskActivity.isForeground) {
			Intent msgIntent = new Intent(DiskActivity.MESSAGE_RECEIVED_ACTION);
			// getStringExtra gives null when the push carried no such field, so either extra can
			// be null.
			msgIntent.putExtra(DiskActivity.KEY_MESSAGE, intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
			msgIntent.putExtra(DiskActivity.KEY_EXTRAS, intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
			// LocalBroadcastManager delivers only within this app's process, to receivers
			// registered for MESSAGE_RECEIVED_ACTION.
			LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
		}
	}
}
