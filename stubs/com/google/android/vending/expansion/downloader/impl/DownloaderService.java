package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Stand-in for the Play expansion-file downloader's service. The files come from Google Play only
 * after a licence check, and the licence server's stand-in always refuses: a download ends in
 * STATE_FAILED_UNLICENSED, reported to the connected client.
 */
public abstract class DownloaderService extends Service {
	public static final String EXTRA_PENDING_INTENT = "EPI";

	private static Messenger sServiceMessenger;
	private static Messenger sClient;
	private static int sState = IDownloaderClient.STATE_IDLE;

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	public static synchronized Messenger getServiceMessenger() {
		if (sServiceMessenger == null) {
			sServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
						sClient = msg.replyTo;
						setState(sState);
					}
				}
			});
		}
		return sServiceMessenger;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return getServiceMessenger().getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		setState(IDownloaderClient.STATE_FETCHING_URL);
		boolean licensed = checkLicence(getPublicKey(), getSALT(), getAlarmReceiverClassName());
		setState(licensed ? IDownloaderClient.STATE_DOWNLOADING : IDownloaderClient.STATE_FAILED_UNLICENSED);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/**
	 * The licence server's stand-in: it always refuses.
	 */
	private boolean checkLicence(String publicKey, byte[] salt, String alarmReceiver) {
		return false;
	}

	private static void setState(int state) {
		sState = state;
		if (sClient != null) {
			try {
				sClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
