package org.cocos2dx.natives;

import com.velverel.lib.NativeEditbox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Native-side stand-in for NativeEditbox's native methods.
 */
@Implements(value = NativeEditbox.class, isInAndroidSdk = false)
public class ShadowNativeEditbox {

	@Implementation
	protected static void editBoxEditingChanged(int idx, String text) {
		NativeCalls.record("editBoxEditingChanged", idx, text);
	}

	@Implementation
	protected static void editBoxEditingDidBegin(int idx) {
		NativeCalls.record("editBoxEditingDidBegin", idx);
	}

	@Implementation
	protected static void editBoxEditingDidEnd(int idx, String text) {
		NativeCalls.record("editBoxEditingDidEnd", idx, text);
	}
}
