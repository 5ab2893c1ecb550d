package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

/**
 * Stand-in for Google Play services' Tasks API.
 */
public interface OnCompleteListener<TResult> {
	void onComplete(@NonNull Task<TResult> task);
}
