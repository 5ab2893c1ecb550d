/*
 * Fills in the expansion-file DownloaderService base class with the public key, the salt and the
 * name of the receiver class for its alarms.
 */
package com.velverel.gpobb;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class GpDownloaderService extends DownloaderService {

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static final byte[] SALT = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // getName gives the fully qualified name, so this value stays correct if GpAlarmReceiver
        // is renamed or moved.
        return GpAlarmReceiver.class.getName();
    }
}
