package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stand-in for the Play expansion-file downloader library: the client's proxy of the service.
 */
public class DownloaderServiceMarshaller {
	public static final int MSG_REQUEST_CLIENT_UPDATE = 6;

	public static IDownloaderService CreateProxy(final Messenger msg) {
		return new IDownloaderService() {
			public void onClientUpdated(Messenger clientMessenger) {
				Message m = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
				m.replyTo = clientMessenger;
				try {
					msg.send(m);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
	}
}
