package com.torlaria.afterclass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlaria.afterclass.server.MockServer;
import com.torlaria.afterclass.util.APPUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Shared set-up: the backend replacement on 127.0.0.1, its address in the app's server setting, waiting helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static MockServer server;
	private Thread.UncaughtExceptionHandler previousHandler;

	@BeforeClass
	public static void startServer() throws Exception {
		server = MockServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAppAtServer() {
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		APPUtil.setUserPreferences(context(), "server_config", server.configUrl());
		// the "what's new" dialog of this version was already seen
		APPUtil.setUserPreferences(context(), "versions", "2.7.9.1");
	}

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, or fails after 15 s. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent);
		return c.setup().get();
	}

	/** The next activity the given one started, created and shown. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		if (i == null || !type.getName().equals(i.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + i);
		}
		return start(type, i);
	}

	protected static <T extends Activity> T login(String user, String password, Class<T> expected) throws Exception {
		final com.torlaria.afterclass.activity.LoginActivity login = start(com.torlaria.afterclass.activity.LoginActivity.class, null);
		waitFor("config", () -> !com.torlaria.afterclass.configs.ConfigInfo.SERVER_URL.isEmpty());
		((TextView) login.findViewById(R.id.login_edittext_account)).setText(user);
		((TextView) login.findViewById(R.id.login_edittext_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		waitFor(expected.getSimpleName(), () -> {
			Intent i = shadowOf(login).peekNextStartedActivity();
			return i != null && expected.getName().equals(i.getComponent().getClassName());
		});
		return next(login, expected);
	}

	/** All visible texts under a view, one string. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('|');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	protected static String dialogTexts() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
	}
}
