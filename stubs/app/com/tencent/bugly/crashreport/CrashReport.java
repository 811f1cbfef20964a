/*
 * Stand-in for the Bugly crash-report SDK (a remote crash-report service whose package ships only
 * Android native libraries). It keeps the one call the app makes and sends nothing anywhere.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

	public static void initCrashReport(Context context, String appId, boolean isDebug) {
		// nothing is reported: the app's own MyUncaughtExceptionHandler posts crash logs to its server
	}
}
