/*
 * Drives the app's start, login and home screens under Robolectric against the test server of the
 * base class: splash into guide or login, login into the teacher home shell, the server-address
 * dialog, the update check and crash reporting. Screens are followed through the activities each
 * one starts with the base class's start, next, login and open helpers. The server's in-memory
 * JSON db serves both as seeded data and as the place where results are checked, so edits to it
 * must come before the login that reads them.
 */
package com.torlaria.afterclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.torlaria.afterclass.activity.GuideActivity;
import com.torlaria.afterclass.activity.LoginActivity;
import com.torlaria.afterclass.activity.MainActivity;
import com.torlaria.afterclass.activity.SplashActivity;

import android.app.Dialog;
import android.widget.EditText;

import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class StartTest extends AppTestBase {

	@Test
	public void firstStartShowsGuideThenLoginAndLaterStartsGoStraightToLogin() throws Exception {
		SplashActivity splash = start(SplashActivity.class, null);
		GuideActivity guide = next(splash, GuideActivity.class);
		View go = guide.findViewById(R.id.activity_guid_experience_btn);
		// The experience button stays hidden until the pager is moved to page index 2.
		assertEquals(View.GONE, go.getVisibility());
		((ViewPager) guide.findViewById(R.id.activity_guid_pager)).setCurrentItem(2);
		assertEquals(View.VISIBLE, go.getVisibility());
		// The click opens the login screen, and it also marks the guide as seen for later starts.
		go.performClick();
		next(guide, LoginActivity.class);

		// A second splash start in the same test skips the guide, so the guide-seen state outlives
		// the first activities.
		next(start(SplashActivity.class, null), LoginActivity.class);
	}

	@Test
	public void teacherLogsInToTheHomeShell() throws Exception {
		MainActivity main = login("13800000001", "abc123", MainActivity.class);
		String shown = texts(main.getWindow().getDecorView());
		// The whole screen text is the failure message, so a failed check shows what was on
		// screen.
		assertTrue(shown, shown.contains("王老师"));
		assertEquals("数学老师", ((android.widget.TextView) main.findViewById(R.id.activity_main_user_subject)).getText().toString());
	}

	@Test
	public void teacherWithoutAGenderReachesTheHome() throws Exception {
		// The gender field of the second seeded user is removed before login, so the home screen
		// must render without it.
		server.db.getJSONArray("users").getJSONObject(1).remove("gender");
		MainActivity main = login("13800000002", "abc123", MainActivity.class);
		assertTrue(texts(main.getWindow().getDecorView()).contains("李老师"));
	}

	@Test
	public void homeworkNeedsASchoolAndAClassFirst() throws Exception {
		MainActivity main = login("13800000002", "abc123", MainActivity.class);
		android.widget.ListView functions = (android.widget.ListView) main.findViewById(R.id.activity_main_user_listview);
		// a teacher without a subject: no "老师" after an empty subject
		assertEquals("", ((android.widget.TextView) main.findViewById(R.id.activity_main_user_subject)).getText().toString());
		// Position 0 of the function list is the homework entry; this user has no school, so it
		// only shows a toast.
		functions.performItemClick(null, 0, 0);
		assertEquals("您还没有加入学校，请先加入学校", ShadowToast.getTextOfLatestToast());
		// A null next intent means that no activity was started.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void serverDialogPointsTheAppAtAnotherConfigAddress() throws Exception {
		LoginActivity login = loginScreen();
		File cached = new File(GlobalPar.getRoot() + "server.txt");
		// The cached config file is removed so that the wait at the end passes only once the typed
		// address has been fetched.
		cached.delete();
		login.findViewById(R.id.setting_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_server_edit)).setText("ftp://127.0.0.1/config");
		dialog.findViewById(R.id.dialog_server_commit_btn).performClick();
		assertEquals("请输入正确的服务器地址", ShadowToast.getTextOfLatestToast());

		login.findViewById(R.id.setting_btn).performClick();
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_server_edit)).setText(server.configUrl());
		dialog.findViewById(R.id.dialog_server_commit_btn).performClick();
		waitFor("config from the typed address", () -> cached.exists());
		// The config served from the typed address sets SERVER_URL to the server base plus
		// "/rest".
		assertEquals(server.baseUrl() + "/rest", ConfigInfo.SERVER_URL);
		// The accepted address is kept in the server_config user setting.
		assertEquals(server.configUrl(), com.torlaria.afterclass.util.APPUtil.getUserDataStr(login, "server_config"));
	}

	@Test
	public void newerVersionOnTheServerIsDownloadedAndHandedToTheInstaller() throws Exception {
		publishNewVersion();
		updateIsInstalled(start(LoginActivity.class, null));
	}

	@Test
	public void crashAfterLoginIsReportedToTheServer() throws Exception {
		login("13800000001", "abc123", MainActivity.class);
		// The applogs array may be absent before any report, so it counts as 0.
		int before = server.db.getJSONArray("applogs") == null ? 0 : server.db.getJSONArray("applogs").size();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The default handler in place after login is called directly with a made-up exception.
		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		// Waits until the server holds more logs than before, since the report is sent
		// asynchronously.
		waitFor("log on the server", () -> server.db.getJSONArray("applogs") != null
				&& server.db.getJSONArray("applogs").size() > before);
		assertTrue(server.db.getJSONArray("applogs").toString().contains("boom"));
	}
}
