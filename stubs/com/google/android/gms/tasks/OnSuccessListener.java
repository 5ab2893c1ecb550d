package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Tasks API.
 */
public interface OnSuccessListener<TResult> {
	void onSuccess(TResult result);
}
