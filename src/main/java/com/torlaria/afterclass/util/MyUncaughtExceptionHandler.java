/*
 * Catches uncaught exceptions, turns the stack trace into text and sends it to the server as a
 * signed error log through postLogInfo. It then passes the exception to the handler that was the
 * default when this object was constructed. The static context field is replaced by each new
 * instance.
 */
package com.torlaria.afterclass.util;

import android.content.Context;
import android.util.Log;

import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.network.RequestExecutor;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.StudyHttpRequest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 基本思想，用自己的异常捕获类来捕获异常，收集错误信息并上传到服务器。
 */

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;

	// 提供一个静态变量,便于其他各界面调取

	public static Context context = null;

	public MyUncaughtExceptionHandler(Context ctx) {
		Log.i("info", "MyUncaughtExceptionHandler");
		// This is read once here, so a handler set as default later is not chained.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler(); // 获取系统默认的异常处理器
		context = ctx;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw, true);
		ex.printStackTrace(pw);
		System.out.println("catch exception:" + sw.toString());
		// 上传到服务器
		postLogInfo(sw.toString());

		// 如果系统提供了默认的异常处理器,则交给系统去结束程序
		if (defaultHandler != null) {
			// Runs right after postLogInfo returns; the upload was handed to
			// RequestExecutor.doAsync and is not awaited here.
			defaultHandler.uncaughtException(thread, ex);
		}

	}

	/***
	 * 上传服务器
	 * 
	 * @param content-需要记录的日志信息
	 */
	public static void postLogInfo(String content) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appName", "com.torlaria.homework"));
		// Account and session come from the current user data in MyApplication, which must be
		// available when this runs.
		params.add(new BasicNameValuePair("account", MyApplication.getInstance().getUserData().getUser().getUsername()));
		
		params.add(new BasicNameValuePair("sessionId", MyApplication.getInstance().getUserData().getSessionId()));
		params.add(new BasicNameValuePair("noteType", "error"));
		params.add(new BasicNameValuePair("content", content));
		params.add(new BasicNameValuePair("method", "set.add_applog"));
		params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
		
		params.add(new BasicNameValuePair("v", ConfigInfo.apk_version));
		
		         
		// The signature covers every pair added so far and is appended last, so the sign pair
		// itself is not part of the signed input.
		String sign = SignUtils.sign2(params, null,"YOUR_APP_SECRET");
		params.add(new BasicNameValuePair("sign", sign));

		StudyHttpRequest httpRequest = new StudyHttpRequest(ConfigInfo.SERVER_URL, "post", params) {
		};

		RequestExecutor.doAsync(httpRequest);

	}
}
