/*
 * Exercises the student side under Robolectric against the test server: most tests log in as a
 * seeded student, open the homework entry of the home shell and work from SMainActivity through
 * doing, submitting, reviewing, searching, settings and offline commits. Private helpers drive the
 * UI (choosing options, drawing one stroke, answering camera intents, switching connectivity),
 * while stored and latest read the answer records back from the server's in-memory db. The field
 * main is set by home, so any test that reads it must call home first. Some tests change
 * ConfigInfo URLs, the seeded db or the connectivity shadow before or during the flow they check.
 */
package com.torlaria.afterclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torlaria.afterclass.activity.MainActivity;
import com.torlaria.afterclass.activity.student.DoHomeWorkActivity;
import com.torlaria.afterclass.activity.student.LookResultActivity;
import com.torlaria.afterclass.activity.student.SMainActivity;
import com.torlaria.afterclass.activity.student.SSettingActivity;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.service.CommitService;
import com.torlaria.afterclass.util.FileCache;
import com.torlaria.afterclass.util.HttpDownloader;
import com.torlaria.afterclass.view.SCanvasView;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;

/** The student side, from the student home: login → MainActivity → 作业 → SMainActivity. */
public class StudentTest extends AppTestBase {

	/**
	 * The home shell from the last home call, read later to check its subject text or that logout
	 * finished it.
	 */
	private MainActivity main;
	/**
	 * Logs in, takes the homework entry at position 0 and returns the controller, not the
	 * activity, so that callers can pause and resume the home screen.
	 */
	private ActivityController<SMainActivity> home(String user) throws Exception {
		// the device's media store, which the camera intent asks to scan its output file
		Robolectric.setupContentProvider(PracticeTest.Media.class, MediaStore.AUTHORITY);
		// The media provider is registered before login so the later camera flows can use it.
		main = login(user, "abc123", MainActivity.class);
		((ListView) main.findViewById(R.id.activity_main_user_listview)).performItemClick(null, 0, 0);
		ActivityController<SMainActivity> c = open(main, SMainActivity.class);
		// The list fills asynchronously, so the wait lasts until one homework row exists.
		waitFor("homework list", () -> practiceRow(c.get().findViewById(R.id.smain_listview)) != null);
		return c;
	}

	/** The first homework row of a practice list (a list of day groups), or null while it is empty. */
	private static View practiceRow(View list) {
		// The outer adapter holds day groups, and each group's view embeds its own ListView of
		// homework.
		AdapterView<?> days = (AdapterView<?>) list;
		if (days.getAdapter() == null || days.getAdapter().getCount() == 0) {
			return null;
		}
		ListView day = days.getAdapter().getView(0, null, (ViewGroup) list).findViewById(R.id.unfinish_list_item);
		// The entry at position 1, not 0, of the first day's inner list is what these tests use as
		// the first homework row.
		return day.getAdapter().getView(1, null, day);
	}

	/**
	 * Clicks grid cell index of the first homework and waits for the question label, e.g. index 3
	 * waits for "4/4", since the seeded homework has four questions.
	 */
	private DoHomeWorkActivity openQuestion(SMainActivity home, int index) throws Exception {
		View row = practiceRow(home.findViewById(R.id.smain_listview));
		((AdapterView<?>) row.findViewById(R.id.practice_item_subject_my_gridview)).performItemClick(null, index, 0);
		DoHomeWorkActivity work = open(home, DoHomeWorkActivity.class).get();
		waitFor("question " + (index + 1), () -> ((TextView) work.findViewById(R.id.after_homework_question_index))
				.getText().toString().equals((index + 1) + "/4"));
		return work;
	}

	/** Action-bar buttons ignore taps within 500 ms of the last one. */
	private static void tap(View v) throws Exception {
		// Waiting 600 ms is longer than the 500 ms guard, so every tap counts even when two come
		// back to back.
		Thread.sleep(600);
		v.performClick();
	}

	/**
	 * Clicks each option whose label matches exactly; clicking an option again toggles it, as the
	 * D, A, D sequence on question 2 leaves only A chosen.
	 */
	private static void choose(DoHomeWorkActivity work, String option) {
		ViewGroup options = work.findViewById(R.id.after_practice_question_option_layout);
		for (int i = 0; i < options.getChildCount(); i++) {
			if (((TextView) options.getChildAt(i)).getText().toString().equals(option)) {
				options.getChildAt(i).performClick();
			}
		}
	}

	private static void goTo(DoHomeWorkActivity work, int number) throws Exception {
		// Calls next() on the activity directly rather than through a button, then waits for the
		// label, e.g. "2/4".
		work.next();
		waitFor("question " + number, () -> ((TextView) work.findViewById(R.id.after_homework_question_index))
				.getText().toString().equals(number + "/4"));
	}

	/**
	 * One stroke from (20,20) to (60,80), with event times 0, 10 and 20 ms, so the canvas holds a
	 * trail to save.
	 */
	private static void draw(DoHomeWorkActivity work) {
		View canvas = work.findViewById(R.id.answer_canvas_view);
		canvas.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		canvas.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 80, 0));
		canvas.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 80, 0));
	}

	/** Plays the camera (or crop) app: writes the picture to the output file and returns RESULT_OK. */
	private static void camera(Activity from) throws Exception {
		// A one-slot array lets the waiting lambda keep the intent it found.
		IntentForResult[] started = {null};
		waitFor("camera", () -> {
			IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
			// plain startActivity calls are listed here too, with request code -1
			started[0] = r != null && r.requestCode >= 0 ? r : started[0];
			return started[0] != null;
		});
		Intent i = started[0].intent;
		// A blank 64×48 JPEG is written to the path given in the "output" extra, then RESULT_OK
		// with no data is delivered for that same intent, so the screen reads the picture from its
		// own file.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(((Uri) i.getParcelableExtra("output")).getPath()));
		shadowOf(from).receiveResult(i, Activity.RESULT_OK, null);
	}

	private static void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wifi is always cleared, so only the mobile entry decides whether the app sees a network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, on ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** The server's record of a student's answers to one question (history: the attempts, oldest first). */
	private static JSONObject stored(String pid, String uid, String eid) {
		// Linear scan over all answer records, returning the first that matches homework, user and
		// question; returns null when none matches, as the failed-upload test expects.
		for (Object o : server.db.getJSONArray("answers")) {
			JSONObject r = (JSONObject) o;
			if (pid.equals(r.getString("pid")) && uid.equals(r.getString("uid")) && eid.equals(r.getString("eid"))) {
				return r;
			}
		}
		return null;
	}

	private static JSONObject latest(String pid, String uid, String eid) {
		// Needs an existing record; the last history entry is the newest attempt.
		JSONArray h = stored(pid, uid, eid).getJSONArray("history");
		return h.getJSONObject(h.size() - 1);
	}

	private static void submit(DoHomeWorkActivity work, String summary) throws Exception {
		tap(work.findViewById(R.id.afterhomework_do_actionbar).findViewById(R.id.action_bar_right_btn));
		// The dialog's summary text depends on the state, e.g. "一共需要提交4道题目" with all four
		// answered, "有2道题未做" with two left.
		waitFor("commit dialog", () -> dialogTexts().contains(summary));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_question_commit_btn).performClick();
		// The work screen finishing is the sign that the upload succeeded.
		waitFor("submitted", work::isFinishing);
		assertEquals("作业已成功提交!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void questionImageSizesAreScaledAndStayQuoted() {
		String html = com.torlaria.afterclass.util.MyTextUtil.updateHtmlTag(
				"<p>数轴</p><img src=\"a.png\" width=\"100\" height='50'><p>后文</p>", "img", "width", "", "");
		assertTrue(html, html.matches("<p>数轴</p><img src=\"a.png\" width=\"[0-9.E-]+\" height='50'><p>后文</p>"));
		String in = "<img src=\"a.png\" width=\"50%\" alt=\"$1\">";
		// A percentage width is left alone, and the "$1" in alt comes through literally: the
		// output equals the input.
		assertEquals(in, com.torlaria.afterclass.util.MyTextUtil.updateHtmlTag(in, "img", "width", "", ""));
	}

	@Test
	public void homeworkWithABookLinkOpensTheBookPage() throws Exception {
		String link = server.baseUrl() + "/res/book.html";
		((JSONObject) server.db.getJSONArray("practices").get(0)).put("plink", link);
		SMainActivity home = home("13800000004").get();
		// The image click opens a web page screen that loads the link.
		practiceRow(home.findViewById(R.id.smain_listview)).findViewById(R.id.practice_item_img_click).performClick();
		com.torlaria.afterclass.activity.MyActivity book = next(home, com.torlaria.afterclass.activity.MyActivity.class);
		assertEquals(link, shadowOf((android.webkit.WebView) book.findViewById(R.id.webView)).getLastLoadedUrl());
		assertTrue(texts(book.getWindow().getDecorView()).contains("有理数课后练习"));
	}

	@Test
	public void homeListsTheClassHomework() throws Exception {
		SMainActivity home = home("13800000003").get();
		// A student's subject line on the shell is empty.
		assertEquals("", ((TextView) main.findViewById(R.id.activity_main_user_subject)).getText().toString());
		String row = texts(practiceRow(home.findViewById(R.id.smain_listview)));
		// The row shows the title, the spaced subject label and a deadline in 2099.
		assertTrue(row, row.contains("有理数课后练习") && row.contains("数 学") && row.contains("截至日期：2099-"));
		// drafts of the class are not listed: one day, one homework
		assertEquals(1, ((ListView) home.findViewById(R.id.smain_listview)).getAdapter().getCount());
	}

	@Test
	public void doingTheHomeworkStoresMarkedAnswers() throws Exception {
		SMainActivity home = home("13800000004").get();
		DoHomeWorkActivity work = openQuestion(home, 0);
		choose(work, "B");
		goTo(work, 2);
		choose(work, "D");
		choose(work, "A");
		choose(work, "D");
		// The toast after the last click names A alone: the second D click removed D again.
		assertEquals("你已选择的答案:A", ShadowToast.getTextOfLatestToast());
		goTo(work, 3);
		choose(work, "T");
		goTo(work, 4);
		draw(work);
		// The photo button is tapped through tap because it follows other taps closely.
		tap(work.findViewById(R.id.after_homework_pic_btn));
		camera(work);
		submit(work, "一共需要提交4道题目");

		// Questions 1 and 3 are marked 1 and question 2 is marked 2 by the server when stored.
		assertEquals(1, latest("p1", "u4", "q1").getJSONObject("correct").getIntValue("resultInt"));
		assertEquals(2, latest("p1", "u4", "q2").getJSONObject("correct").getIntValue("resultInt"));
		assertEquals(1, latest("p1", "u4", "q3").getJSONObject("correct").getIntValue("resultInt"));
		JSONObject q4 = latest("p1", "u4", "q4");
		// The written question gets no marking, only the uploaded trail and one photo, both
		// present as files on the server.
		assertNull(q4.get("correct"));
		assertTrue(new File(server.filesDir(), q4.getString("answerTrail")).isFile());
		assertEquals(1, q4.getJSONArray("photos").size());
		assertTrue(new File(server.filesDir(), q4.getJSONArray("photos").getString(0)).isFile());
	}

	@Test
	public void aFailedFileUploadSendsNoPartOfTheHomework() throws Exception {
		// Only question 1 is answered and question 4 drawn, so two questions are left undone.
		DoHomeWorkActivity work = openQuestion(home("13800000004").get(), 0);
		choose(work, "B");
		goTo(work, 2);
		goTo(work, 3);
		goTo(work, 4);
		draw(work);
		// The upload address points at an endpoint that does not exist, so the file upload fails.
		ConfigInfo.UPLOAD_ANSWER = server.baseUrl() + "/missing.do";
		tap(work.findViewById(R.id.afterhomework_do_actionbar).findViewById(R.id.action_bar_right_btn));
		waitFor("commit dialog", () -> dialogTexts().contains("有2道题未做"));
		Dialog commit = ShadowDialog.getLatestDialog();
		commit.findViewById(R.id.dialog_question_commit_btn).performClick();
		// Either the screen finishes or a later dialog than the commit dialog closes, which marks
		// the end of the failed attempt.
		waitFor("upload failed", () -> work.isFinishing() || ShadowDialog.getLatestDialog() != commit && !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(work.isFinishing());
		// No answer reached the server: a failed file upload stops the whole submit.
		assertNull(stored("p1", "u4", "q1"));
		// sent again, the whole homework arrives once
		ConfigInfo.UPLOAD_ANSWER = server.baseUrl() + "/process/upload.do";
		submit(work, "有2道题未做");
		// After the second submit there is one attempt, not two, for question 1.
		assertEquals(1, stored("p1", "u4", "q1").getJSONArray("history").size());
		assertTrue(new File(server.filesDir(), latest("p1", "u4", "q4").getString("answerTrail")).isFile());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aWrongWrittenAnswerIsCorrectedAsANewAttempt() throws Exception {
		// The record is read once and checked at the end, so the server must append to this same
		// object.
		JSONObject q4 = stored("p1", "u3", "q4");
		// the teacher marks the seeded written answer wrong with the red pen, which asks for a correction
		TeacherTest.markWrongWithRedPen(TeacherTest.openCorrect(TeacherTest.home(), 1, 3));
		// File name of the teacher's red trail, which the student screen must download.
		String red = latest("p1", "u3", "q4").getJSONObject("correct").getString("correctTrail");
		SMainActivity home = home("13800000003").get();
		// The homework row now shows the correction marker.
		assertTrue(texts(practiceRow(home.findViewById(R.id.smain_listview))).contains("订正"));
		DoHomeWorkActivity work = openQuestion(home, 3);
		waitFor("red trail downloaded", () -> new File(GlobalPar.getStudentTrail() + red).isFile());
		// the one redraw that the trails ask for shows the red strokes
		SCanvasView canvas = work.findViewById(R.id.answer_canvas_view);
		waitFor("trails handed to the canvas", () -> canvas.getCorrectTrail() != null);
		// The canvas is drawn into a bitmap of its own size, and any pure red pixel counts as the
		// red strokes.
		Bitmap shown = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		canvas.draw(new Canvas(shown));
		int[] pixels = new int[shown.getWidth() * shown.getHeight()];
		shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
		assertTrue(Arrays.stream(pixels).anyMatch(c -> c == Color.RED));
		assertTrue("错 is selected", work.findViewById(R.id.after_practice_correct_error).isSelected());
		TextView redo = work.findViewById(R.id.after_practice_save_button);
		assertEquals(View.VISIBLE, redo.getVisibility());
		assertEquals("订正", redo.getText().toString());
		// The correction button lets the student draw again on the marked question.
		redo.performClick();
		draw(work);
		submit(work, "一共需要提交1道题目");
		assertEquals(2, q4.getJSONArray("history").size());
		// The first attempt keeps the teacher's mark of 2, while the new attempt has a trail and
		// no marking yet.
		assertEquals(2, q4.getJSONArray("history").getJSONObject(0).getJSONObject("correct").getIntValue("resultInt"));
		assertTrue(new File(server.filesDir(), latest("p1", "u3", "q4").getString("answerTrail")).isFile());
		assertNull(latest("p1", "u3", "q4").get("correct"));
		// The homework stays unfinished while the correction waits for marking.
		assertEquals(0, q4.getIntValue("finish"));
	}

	@Test
	public void aServedTrailHoldingAnythingButStrokesIsNotRead() throws Exception {
		// Downloads come from the test server's resource path.
		ConfigInfo.RESOURCE_BASE_URL = server.baseUrl() + "/res/";
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(server.filesDir(), "date.txt")))) {
			// The served trail is a serialized list holding a Date, not strokes.
			out.writeObject(new ArrayList<Object>(Arrays.asList(new Date())));
		}
		// The download returns null and keeps no local copy.
		assertNull(new HttpDownloader().downfile("date.txt"));
		assertFalse(new File(GlobalPar.getStudentTrail() + "date.txt").isFile());
	}

	@Test
	public void resultsShowMyMarksAndWrongQuestions() throws Exception {
		SMainActivity home = home("13800000003").get();
		// A click on the row itself, not on a question cell, opens the results screen.
		practiceRow(home.findViewById(R.id.smain_listview)).performClick();
		LookResultActivity result = open(home, LookResultActivity.class).get();
		waitFor("statistics", () -> "已提交".equals(((TextView) result.findViewById(R.id.homework_student_user_iscommit)).getText().toString()));
		assertEquals("100%", ((TextView) result.findViewById(R.id.homework_student_user_finishrate)).getText().toString());
		assertEquals("67%", ((TextView) result.findViewById(R.id.homework_student_user_correctrate)).getText().toString());
		assertEquals(4, ((AdapterView<?>) result.findViewById(R.id.homework_student_practice_listview)).getAdapter().getCount());
		AdapterView<?> wrong = result.findViewById(R.id.after_practice_wrong_list);
		assertEquals(1, wrong.getAdapter().getCount());
		// The one wrong question is listed as "2", once the "|" separators of the texts helper are
		// removed.
		assertEquals("2", texts(wrong.getAdapter().getView(0, null, wrong)).replace("|", ""));
		// the homework is still open: the bar offers to go on with it
		View goOn = result.findViewById(R.id.action_bar_right_btn);
		// The button appears only after the status has loaded.
		waitFor("the status", () -> goOn.getVisibility() == View.VISIBLE);
		assertEquals("做作业", ((TextView) goOn).getText().toString());
		goOn.performClick();
		DoHomeWorkActivity work = next(result, DoHomeWorkActivity.class);
		waitFor("the questions", () -> ((TextView) work.findViewById(R.id.after_homework_question_index))
				.getText().toString().endsWith("/4"));
	}

	@Test
	public void searchFindsHomeworkByTitleOnlineAndOffline() throws Exception {
		SMainActivity home = home("13800000003").get();
		ListView found = home.findViewById(R.id.activity_main_search_expand_listview);
		home.findViewById(R.id.smain_search_btn).performClick();
		EditText key = home.findViewById(R.id.smain_search_edit);
		// A date matches no title, so the empty view shows.
		key.setText("2000-01-01");
		home.findViewById(R.id.smain_search_commit_btn).performClick();
		waitFor("nothing found", () -> home.findViewById(R.id.activity_search_main_expand_empty).getVisibility() == View.VISIBLE);

		key.setText("有理数");
		home.findViewById(R.id.smain_search_commit_btn).performClick();
		waitFor("found", () -> practiceRow(found) != null);
		assertTrue(texts(practiceRow(found)).contains("有理数课后练习"));

		home.findViewById(R.id.smain_search_cancel_btn).performClick();
		// Cancelling closes the search first; offline, the search still finds the homework from
		// data kept on the device.
		online(false);
		home.findViewById(R.id.smain_search_btn).performClick();
		key.setText("课后");
		home.findViewById(R.id.smain_search_commit_btn).performClick();
		assertTrue(texts(practiceRow(found)).contains("有理数课后练习"));
	}

	/**
	 * Opens the student settings from the home screen's settings button.
	 */
	private SSettingActivity settings(SMainActivity home) {
		home.findViewById(R.id.smain_setting_btn).performClick();
		return open(home, SSettingActivity.class).get();
	}

	@Test
	public void settingsOfferAVersionPublishedAfterLoginAndInstallIt() throws Exception {
		SSettingActivity settings = settings(home("13800000003").get());
		// The version is published after login, so only the settings check can see it.
		publishNewVersion();
		settings.findViewById(R.id.setting_kehou_student_version_layout).performClick();
		updateIsInstalled(settings);
	}

	@Test
	public void settingsDownloadTheOfflinePackage() throws Exception {
		SSettingActivity settings = settings(home("13800000003").get());
		settings.findViewById(R.id.setting_kehou_student_offdata_layout).performClick();
		waitFor("package installed", () -> "历史数据更新完成!".equals(ShadowToast.getTextOfLatestToast()));
		// Cached file names are the String hashCode of user, homework and class ids joined, here
		// with the number appended; the hash can be negative, giving a leading minus in the name.
		String questions = FileCache.getFile(GlobalPar.getStudentQue() + ("u3p1c1" + 4070908800000L).hashCode() + ".txt");
		assertTrue(questions, questions.contains("\"id\":\"q4\""));
		String statistics = FileCache.getFile(GlobalPar.getStudentStatisticks() + "u3p1c1".hashCode() + ".txt");
		// The statistics file lists q2 as the one wrong question.
		assertTrue(statistics, statistics.contains("\"errorIds\":[\"q2\"]"));
	}

	@Test
	public void settingsUploadANewAvatarFromTheCamera() throws Exception {
		// The camera feature is turned on so the avatar click goes to the camera.
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		SSettingActivity settings = settings(home("13800000003").get());
		settings.findViewById(R.id.user_icon).performClick();
		// Two intents for result are answered in turn, each with its own output file.
		camera(settings);
		camera(settings);
		JSONObject u3 = (JSONObject) server.db.getJSONArray("users").stream()
				.filter(u -> "u3".equals(((JSONObject) u).getString("uid"))).findFirst().get();
		// Waits until the server has stored a non-empty icon name for the user.
		waitFor("icon stored", () -> !u3.getString("icon").isEmpty());
		assertTrue(new File(server.filesDir(), u3.getString("icon")).isFile());
		// The user data saved on the device must come to hold the same icon name.
		waitFor("icon saved locally", () -> FileCache.getFile(GlobalPar.getRoot() + "userdata.txt").contains(u3.getString("icon")));
	}

	@Test
	public void aNewlyPublishedHomeworkIsAnnounced() throws Exception {
		JSONArray practices = server.db.getJSONArray("practices");
		// A JSON round trip copies the first homework, so changing id and title leaves the
		// original as it was.
		JSONObject p9 = JSONObject.parseObject(practices.getJSONObject(0).toJSONString()).fluentPut("id", "p9").fluentPut("title", "整式练习");
		practices.add(p9);
		SSettingActivity settings = settings(home("13800000003").get());
		TextView notice = settings.findViewById(R.id.afterhomework_setting_notify);
		waitFor("notice", () -> notice.getVisibility() == View.VISIBLE && notice.getText().toString().contains("整式练习"));
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is posted for the new homework.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// tapped, the notice opens the screen its method names
		Intent tapped = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(SSettingActivity.class.getName(), tapped.getComponent().getClassName());
	}

	@Test
	public void logoutClosesTheStudentScreens() throws Exception {
		SMainActivity home = home("13800000003").get();
		SSettingActivity settings = settings(home);
		settings.findViewById(R.id.afterhomework_setting_exit_btn).performClick();
		// Logout finishes the settings screen, the student home and the home shell together.
		assertTrue(settings.isFinishing() && home.isFinishing() && main.isFinishing());
	}

	@Test
	public void workDoneOfflineIsCommittedLaterByTheCommitService() throws Exception {
		ActivityController<SMainActivity> c = home("13800000003");
		SMainActivity home = drawOnQ4Offline(c);
		// The waiting-to-commit marker shows for the offline answer, and the server has no trail
		// yet.
		View waiting = practiceRow(home.findViewById(R.id.smain_listview)).findViewById(R.id.practice_item_subject_needcommit);
		assertEquals(View.VISIBLE, waiting.getVisibility());
		assertNull(latest("p1", "u3", "q4").getString("answerTrail"));

		online(true);
		// Pausing and resuming while online makes the home start the commit service.
		c.pause().resume();
		commitServiceSendsQ4(home);
		assertTrue(new File(server.filesDir(), latest("p1", "u3", "q4").getString("answerTrail")).isFile());
		// After the commit the home reloads and the marker is hidden.
		waitFor("home reloaded", () -> practiceRow(home.findViewById(R.id.smain_listview))
				.findViewById(R.id.practice_item_subject_needcommit).getVisibility() == View.GONE);
	}

	@Test
	public void workDoneOfflineIsCommittedOnAPullToRefresh() throws Exception {
		SMainActivity home = drawOnQ4Offline(home("13800000003"));
		online(true);
		((PtrFrameLayout) home.findViewById(R.id.smain_ptr_frame)).autoRefresh(true, 0);
		commitServiceSendsQ4(home);
	}

	/** The first visit online keeps the questions on the device; then 张小明 draws on q4 offline. */
	private SMainActivity drawOnQ4Offline(ActivityController<SMainActivity> c) throws Exception {
		SMainActivity home = c.get();
		// Opening question 4 online first keeps its questions on the device for the offline visit.
		DoHomeWorkActivity work = openQuestion(home, 3);
		tap(work.findViewById(R.id.afterhomework_do_actionbar).findViewById(R.id.action_bar_left_btn));
		waitFor("closed", work::isFinishing);
		online(false);
		DoHomeWorkActivity offline = openQuestion(home, 3);
		draw(offline);
		tap(offline.findViewById(R.id.afterhomework_do_actionbar).findViewById(R.id.action_bar_left_btn));
		waitFor("closed", offline::isFinishing);
		// Pause and resume refresh the home so that the marker for the unsent work appears.
		c.pause().resume();
		return home;
	}

	private static void commitServiceSendsQ4(SMainActivity home) throws Exception {
		// Robolectric only records started services, so the intent is taken and CommitService is
		// created and started by hand with start id 1.
		Intent service = shadowOf(home).getNextStartedService();
		assertEquals(CommitService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(CommitService.class, service).create().startCommand(0, 1);
		waitFor("answer committed", () -> latest("p1", "u3", "q4").getString("answerTrail") != null);
	}
}
