package org.cocos2dx.natives;

import com.velverel.plugin.PluginUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Native-side stand-in for PluginUtils' native method.
 */
@Implements(value = PluginUtils.class, isInAndroidSdk = false)
public class ShadowPluginUtils {

	@Implementation
	protected static void onPluginResult(int requestCode, int retCode, String result) {
		NativeCalls.record("onPluginResult", requestCode, retCode, result);
	}
}
