package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Stand-in for the Play expansion-file downloader library: starts the download service and links
 * a client to it in this process.
 */
public class DownloaderClientMarshaller {
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final int MSG_ONDOWNLOADPROGRESS = 11;
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	/**
	 * Starts serviceClass with the notification's intent; a download is always required here,
	 * since the files come only after the licence check.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws PackageManager.NameNotFoundException {
		context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		return LVL_CHECK_REQUIRED;
	}

	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
			Class<?> serviceClass) throws PackageManager.NameNotFoundException {
		PendingIntent pending = notificationClient.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
		return startDownloadServiceIfRequired(context, pending, serviceClass);
	}

	public static IStub CreateStub(final IDownloaderClient itf, Class<?> downloaderService) {
		return new IStub() {
			private boolean mConnected;
			private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (!mConnected) {
						return;
					}
					if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
						itf.onDownloadStateChanged(msg.arg1);
					} else if (msg.what == MSG_ONDOWNLOADPROGRESS) {
						itf.onDownloadProgress((DownloadProgressInfo) msg.obj);
					}
				}
			});

			public Messenger getMessenger() {
				return mMessenger;
			}

			// Binds nothing: the service's messenger is handed over in this process, where the
			// real stub binds to downloaderService.
			public void connect(Context c) {
				mConnected = true;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (mConnected) {
							itf.onServiceConnected(DownloaderService.getServiceMessenger());
						}
					}
				});
			}

			public void disconnect(Context c) {
				mConnected = false;
			}
		};
	}
}
