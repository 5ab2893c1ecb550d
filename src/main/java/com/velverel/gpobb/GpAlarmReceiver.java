/*
 * Handles the downloader's alarm broadcast by asking the expansion-file downloader library to
 * start GpDownloaderService if a download is still needed.
 */
package com.velverel.gpobb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class GpAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // If the package name cannot be found, the error is only logged and the broadcast ends
            // without starting the service.
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, GpDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
