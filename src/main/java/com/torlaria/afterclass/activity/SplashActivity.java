/*
 * Routes the app start: reads the isFirstIn flag, which counts as true when it was never written,
 * and opens the guide page or the login page. It then finishes itself so Back never returns here.
 */
package com.torlaria.afterclass.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 启动页：首次启动进入引导页，否则进入登录页。
 * 登录页留在任务栈底，退出账号后回到登录页。
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// isFirstIn 由引导页写入
		boolean isFirstIn = getSharedPreferences("first_pref", MODE_PRIVATE)
				.getBoolean("isFirstIn", true);
		Intent ii = new Intent(this, isFirstIn ? GuideActivity.class : LoginActivity.class);
		startActivity(ii);
		finish();
	}
}
