/*
 * Writes info-level messages to logcat under one fixed tag; String.valueOf turns a null message
 * into the text "null".
 */
package com.torlaria.afterclass.log;

import android.util.Log;

/**
 * 调试日志
 */
public class LogDebugger {

	private static final String TAG = "afterclass";

	public static void info(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}
}
