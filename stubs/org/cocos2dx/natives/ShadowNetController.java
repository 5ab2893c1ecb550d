package org.cocos2dx.natives;

import com.velverel.koz.NetController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Native-side stand-in for NetController's native method.
 */
@Implements(value = NetController.class, isInAndroidSdk = false)
public class ShadowNetController {

	@Implementation
	protected static void onSFSResponse(int idx, String t, String params) {
		NativeCalls.record("onSFSResponse", idx, t, params);
	}
}
