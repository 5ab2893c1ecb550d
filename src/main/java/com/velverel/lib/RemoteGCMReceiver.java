/*
 * Broadcast receiver that reads the intent's extras and asks GoogleCloudMessaging for its message
 * type, without acting on either result.
 */
package com.velverel.lib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class RemoteGCMReceiver extends BroadcastReceiver {
	public RemoteGCMReceiver() {
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onReceive(Context context, Intent intent) {
		intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		gcm.getMessageType(intent);
	}
}
