/*
 * Receives an HTTP task's outcome: a success flag plus the body or the error text.
 */
package com.velverel.plugin.BaseUtil;

public interface TaskCallback {
	void onTaskCallback(boolean isSuccess, String result);
}
