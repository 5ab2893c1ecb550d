/*
 * Binds to the ad-id service, waits on a one-slot queue for the binder that onServiceConnected
 * hands over, then reads the id and the limit flag with two raw binder transactions before
 * unbinding.
 */
package com.velverel.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' ad-id service. Must run off the main
 * thread; throws when the service is not there.
 */
public class AdvertisingIdClient {
	private static final String GMS_PACKAGE = "com.google.android.gms";
	/**
	 * Written at the head of each request as the service's interface token, as AIDL stubs expect.
	 */
	private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

	public static final class AdInfo {
		private final String advertisingId;
		private final boolean limitAdTrackingEnabled;

		AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
			this.advertisingId = advertisingId;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return advertisingId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}

	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Cannot be called from the main thread");
		}
		// Throws NameNotFoundException when the package is not installed, before any bind is
		// tried.
		context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);

		// Capacity one: only the first connected binder is kept. A null binder is never queued, so
		// poll() times out instead.
		final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<IBinder>(1);
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (service != null) {
					queue.offer(service);
				}
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage(GMS_PACKAGE);
		// A false return means nothing bound, so there is nothing to unbind; this check therefore
		// sits before the try.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			throw new IOException("Google Play services ad-id service not available");
		}
		try {
			// Waits at most 10 seconds. onServiceConnected arrives through the main looper, so
			// blocking the main thread here would keep the binder from ever arriving, which is why
			// calls from it are refused.
			IBinder binder = queue.poll(10, TimeUnit.SECONDS);
			if (binder == null) {
				throw new IOException("Google Play services ad-id service did not answer");
			}
			Parcel id = transact(binder, 1);
			Parcel limit = transact(binder, 2);
			// Each reply is read before it is recycled. A nonzero int means limit tracking is on.
			AdInfo info = new AdInfo(id.readString(), limit.readInt() != 0);
			id.recycle();
			limit.recycle();
			return info;
		} finally {
			context.unbindService(connection);
		}
	}

	/**
	 * Code 1 answers the id; code 2 answers the limit flag.
	 */
	private static Parcel transact(IBinder binder, int code) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			binder.transact(code, data, reply, 0);
			reply.readException();
			return reply;
		} finally {
			data.recycle();
		}
	}
}
