package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play services' Tasks API: a task made complete, with a result or an
 * exception; its listeners run on the main thread.
 */
public class Task<TResult> {
	private final TResult mResult;
	private final Exception mException;
	private final Handler mMain = new Handler(Looper.getMainLooper());

	private Task(TResult result, Exception exception) {
		mResult = result;
		mException = exception;
	}

	public static <T> Task<T> forResult(T result) {
		return new Task<T>(result, null);
	}

	public static <T> Task<T> forException(Exception e) {
		return new Task<T>(null, e);
	}

	public boolean isSuccessful() {
		return mException == null;
	}

	public Exception getException() {
		return mException;
	}

	public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
		if (mException != null) {
			if (exceptionType.isInstance(mException)) {
				throw exceptionType.cast(mException);
			}
			// Real tasks throw RuntimeExecutionException here.
			throw new IllegalStateException(mException);
		}
		return mResult;
	}

	/**
	 * The activity is ignored; the real API drops the listener once that activity stops.
	 */
	public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener) {
		mMain.post(new Runnable() {
			public void run() {
				listener.onComplete(Task.this);
			}
		});
		return this;
	}

	public Task<TResult> addOnSuccessListener(Activity activity, final OnSuccessListener<? super TResult> listener) {
		if (isSuccessful()) {
			mMain.post(new Runnable() {
				public void run() {
					listener.onSuccess(mResult);
				}
			});
		}
		return this;
	}

	public Task<TResult> addOnFailureListener(Activity activity, final OnFailureListener listener) {
		if (!isSuccessful()) {
			mMain.post(new Runnable() {
				public void run() {
					listener.onFailure(mException);
				}
			});
		}
		return this;
	}
}
