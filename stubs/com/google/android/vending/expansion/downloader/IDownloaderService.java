package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the Play expansion-file downloader library: the service as its client sees it.
 */
public interface IDownloaderService {
	void onClientUpdated(Messenger clientMessenger);
}
