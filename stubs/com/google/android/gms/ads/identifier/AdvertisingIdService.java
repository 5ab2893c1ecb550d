package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Binder;
import android.os.Parcel;
import android.provider.Settings;

import java.util.UUID;

/**
 * Plain stand-in for Google Play services' advertising-id service (a host service, not rebuilt):
 * the binder answers one stable id for the device (code 1) and that ad tracking is not limited
 * (code 2). The host that plays the device hands it out for the service's bind intent.
 */
public class AdvertisingIdService extends Binder {
	private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
	private final String mId;

	public AdvertisingIdService(Context context) {
		// Fixed by ANDROID_ID here; the real id is random, user-resettable.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		mId = UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes()).toString();
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		data.enforceInterface(DESCRIPTOR);
		reply.writeNoException();
		if (code == 1) {
			reply.writeString(mId);
		} else {
			reply.writeInt(0);
		}
		return true;
	}
}
