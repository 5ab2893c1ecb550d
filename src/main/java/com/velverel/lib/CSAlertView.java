/*
 * Shows a non-cancelable alert with one or two buttons as soon as it is constructed, building it
 * on the calling thread and showing it on the UI thread. Each button carries an int value.
 * Pressing a button whose value is 2 pauses the GL view, then queues an event on the GL thread
 * that posts delayCall back to the UI thread, and delayCall kills this process.
 */
package com.velverel.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

//包含按钮的对话框，用来杀死进程
public class CSAlertView implements DialogInterface.OnClickListener {
	private Activity activity;

	// 每个按钮对应的值，如果为2则按下后杀死进程
	private int[] button;

	protected Runnable delayCall;

	// 杀死进程,此时onGLPause
	public CSAlertView(Activity activity, String title, String msg, int value1,
			String btn1, int value2, String btn2) {
		this.activity = activity;

		this.button = new int[2];
		this.button[0] = value1;
		this.button[1] = value2;

		final AlertDialog.Builder alertBuider = new AlertDialog.Builder(activity)
				.setTitle(title).setMessage(msg)
				.setPositiveButton(btn1, this);

		// The second button is added only when value2 is positive, so with value2 of zero or less
		// only the positive button exists.
		if (value2 > 0) {
			alertBuider.setNegativeButton(btn2, this);
		}

		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog dialog = alertBuider.create();
				dialog.setCancelable(false);

				dialog.show();
			}
		});

		this.delayCall = new Runnable() {
			@Override
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		};
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which为-1（第一个按钮）或-2（第二个按钮），对应的值为2时杀死进程
		if (this.button[-1 - which] == 2) {
			Cocos2dxGLSurfaceView.getInstance().onPause();

			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
				public void run() {
					activity.runOnUiThread(CSAlertView.this.delayCall);
				}
			});
		}
	}

}
