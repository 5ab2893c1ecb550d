package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Stand-in for Google Play services (a host, not rebuilt): available only where the package
 * com.google.android.gms is installed on the device; a missing one is resolved by installing it.
 */
public class GoogleApiAvailability {
	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
	private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return sInstance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		try {
			// Only presence counts here; the real check also rejects outdated or disabled Play
			// services.
			context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public boolean isUserResolvableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	/**
	 * A dialog whose button opens the store page of Play services for a result with requestCode.
	 */
	public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode) {
		return new AlertDialog.Builder(activity)
				.setTitle("Get Google Play services")
				.setMessage("This app won't run without Google Play services, which are missing from your device.")
				.setPositiveButton("Get Google Play services", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE)), requestCode);
					}
				})
				.create();
	}
}
