package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the engine's GL view: there is no renderer, so queued GL events run in order on a
 * Handler of the main looper, which plays the GL thread.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private static Cocos2dxGLSurfaceView sInstance;
	private final Handler mGLThread = new Handler(Looper.getMainLooper());
	private boolean mSoftKeyboardShown;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		sInstance = this;
		setFocusableInTouchMode(true);
	}

	public static Cocos2dxGLSurfaceView getInstance() {
		return sInstance;
	}

	@Override
	public void queueEvent(Runnable r) {
		mGLThread.post(r);
	}

	/**
	 * Empty, unlike GLSurfaceView, which pauses its render thread.
	 */
	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	public void setSoftKeyboardShown(boolean shown) {
		mSoftKeyboardShown = shown;
	}

}
