package com.torlaria.afterclass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.torlaria.afterclass.activity.LoginActivity;
import com.torlaria.afterclass.activity.teacher.TMainActivity;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Shared set-up: the backend replacement on 127.0.0.1, its address in the app's server setting, waiting helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static MockServer server;
	private static String seed;
	private static final List<ActivityController<?>> shown = new ArrayList<ActivityController<?>>();
	private Thread.UncaughtExceptionHandler previousHandler;

	@BeforeClass
	public static void startServer() throws Exception {
		server = MockServer.start(0);
		seed = new Scanner(AppTestBase.class.getResourceAsStream("/seed.json"), "UTF-8").useDelimiter("\\A").next();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Each test starts from the seed data and a login screen that has fetched no config yet. */
	@Before
	public void pointAppAtServer() {
		server.reset(seed);
		ConfigInfo.SERVER_URL = "";
		// the home list ignores taps within 2 s of the last one, also of the previous test
		TMainActivity.lastClickTime = 0;
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		APPUtil.setUserPreferences(context(), "server_config", server.configUrl());
		// the "what's new" dialog of this version was already seen
		APPUtil.setUserPreferences(context(), "versions", "2.7.9.1");
	}

	/** Screens still shown are paused, as leaving them would (their 10 s notice polls stop). */
	@After
	public void restoreHandler() {
		for (ActivityController<?> c : shown) {
			if (ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(c.get()) == Stage.RESUMED) {
				c.pause();
			}
		}
		shown.clear();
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
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		shown.add(c);
		return c.get();
	}

	/** The next activity the given one started, created and shown, as a controller. */
	protected static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		if (i == null || !type.getName().equals(i.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + i);
		}
		ActivityController<T> c = Robolectric.buildActivity(type, i).setup();
		shown.add(c);
		return c;
	}

	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		return open(from, type).get();
	}

	/** The login screen once it has fetched and cached the config list (in this test's own files). */
	protected static LoginActivity loginScreen() throws Exception {
		File cached = new File(GlobalPar.getRoot() + "server.txt");
		cached.delete();
		LoginActivity login = start(LoginActivity.class, null);
		waitFor("config", () -> cached.exists());
		return login;
	}

	protected static <T extends Activity> T login(String user, String password, Class<T> expected) throws Exception {
		final LoginActivity login = loginScreen();
		((TextView) login.findViewById(R.id.login_edittext_account)).setText(user);
		((TextView) login.findViewById(R.id.login_edittext_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		waitFor(expected.getSimpleName(), () -> {
			Intent i = shadowOf(login).peekNextStartedActivity();
			return i != null && expected.getName().equals(i.getComponent().getClassName());
		});
		return next(login, expected);
	}

	/**
	 * Version 2.7.10 of the app (newer than 2.7.9.1, though older compared as text), a 4 KiB package,
	 * published on the server after the login screen's start.
	 */
	protected static void publishNewVersion() throws Exception {
		Files.write(new File(server.filesDir(), "kehou-phonehomework-2.7.10.apk").toPath(), new byte[4096]);
		server.db.getJSONObject("config").put("kehou-phonehomework", "2.7.10");
	}

	/** Accepts the offer of version 2.7.10; the downloaded package is handed to the installer. */
	protected static void updateIsInstalled(Activity from) throws Exception {
		waitFor("update offer", () -> dialogTexts().contains("发现最新版本为：2.7.10"));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_all_positive).performClick();
		waitFor("installer", () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent install = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(4096, new File(install.getData().getPath()).length());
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

	/** Stands in for a content provider of the device that Robolectric lacks; a test overrides what it asks. */
	public static class DeviceProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
