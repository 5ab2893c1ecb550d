package org.cocos2dx.lib;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the engine's root layout: a FrameLayout that keeps the
 * force-layout flag the edit box sets.
 */
public class ResizeLayout extends FrameLayout {
	private boolean mEnableForceDoLayout;

	public ResizeLayout(Context context) {
		super(context);
	}

	public void setEnableForceDoLayout(boolean flag) {
		mEnableForceDoLayout = flag;
	}

}
