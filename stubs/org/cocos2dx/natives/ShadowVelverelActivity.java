package org.cocos2dx.natives;

import com.velverel.lib.VelverelActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Native-side stand-in for VelverelActivity's native methods.
 */
@Implements(value = VelverelActivity.class, isInAndroidSdk = false)
public class ShadowVelverelActivity extends ShadowActivity {

	@Implementation
	protected static void sendEvent(int n, int eventid, String params) {
		NativeCalls.record("sendEvent", n, eventid, params);
	}

	@Implementation
	protected static void alertCallback(int n) {
		NativeCalls.record("alertCallback", n);
	}
}
