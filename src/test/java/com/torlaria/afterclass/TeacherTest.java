/*
 * Robolectric tests that drive the teacher side of the app end to end against the in-memory server
 * in `server.db`. `home()` logs in as the seeded teacher, stores the `MainActivity` in the static
 * `main` and opens `TMainActivity`, and each test starts from there. `tab` and `row` then find the
 * home lists' rows by their text. `practice`, `record` and `latestCorrection` read the server's
 * own data, so the asserts check what the app actually sent rather than only what it shows. `main`
 * is only meaningful after `home()` has run in the same test.
 */
package com.torlaria.afterclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torlaria.afterclass.activity.MainActivity;
import com.torlaria.afterclass.activity.teacher.CorrectActivity;
import com.torlaria.afterclass.activity.teacher.TMainActivity;
import com.torlaria.afterclass.activity.teacher.TSettingActivity;
import com.torlaria.afterclass.activity.teacher.TStatisticsActivity;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.service.CommitService;
import com.torlaria.afterclass.util.APPUtil;
import com.torlaria.afterclass.util.FileCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class TeacherTest extends AppTestBase {

	/**
	 * Each `home()` call overwrites this field, so it always holds the latest login. The logout
	 * test checks that it finishes, and the offline test taps its user list again to reopen the
	 * teacher home.
	 */
	private static MainActivity main;
	/**
	 * Logs in with the seeded teacher number, taps the first entry of the account list and returns
	 * the activity that tap started.
	 */
	static TMainActivity home() throws Exception {
		main = login("13800000001", "abc123", MainActivity.class);
		((ListView) main.findViewById(R.id.activity_main_user_listview)).performItemClick(null, 0, 0);
		return next(main, TMainActivity.class);
	}

	/**
	 * `tab0` is the assigned list and `tab1` the list to correct, as the tests use them. A
	 * fragment that is missing or has no view yet ends in a NullPointerException rather than null.
	 */
	private static ListView tab(TMainActivity home, int i) {
		return (ListView) home.getSupportFragmentManager().findFragmentByTag("tab" + i).getView()
				.findViewById(R.id.teacher_main_child_listview);
	}

	/** The list row (made by its adapter) that shows the title, or null. */
	private static View row(ListView list, String title) {
		Adapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			// A null convertView makes the adapter build a new row on every call, so the view
			// returned is never the one attached to the list. Tests therefore call `row` again
			// before each tap. The first row whose text contains the title, even as a substring,
			// wins.
			View v = a.getView(i, null, list);
			if (texts(v).contains(title)) {
				return v;
			}
		}
		return null;
	}

	private static JSONObject practice(String pid) {
		// Returns null when no practice has the id, which is how the delete test sees that p3 is
		// gone.
		return server.db.getJSONArray("practices").stream().map(o -> (JSONObject) o)
				.filter(p -> pid.equals(p.getString("id"))).findFirst().orElse(null);
	}

	/** Taps question cell i of the seeded homework's row in home tab t. */
	static CorrectActivity openCorrect(TMainActivity home, int t, int i) throws Exception {
		// Only the correct tab is switched to here, so callers passing 0 must already show the
		// assigned tab, as the ended-homework test does.
		if (t == 1) {
			home.findViewById(R.id.tmain_tab_correct).performClick();
		}
		waitFor("homework row", () -> row(tab(home, t), "有理数课后练习") != null);
		((GridView) row(tab(home, t), "有理数课后练习").findViewById(R.id.teacher_main_child_item_gridview)).performItemClick(null, i, 0);
		CorrectActivity correct = next(home, CorrectActivity.class);
		// Opening is complete only when both the student name and the question type of the seeded
		// written answer are on screen.
		waitFor("answer of 张小明", () -> texts(correct.findViewById(R.id.t_commit_student_name)).contains("张小明")
				&& texts(correct.findViewById(R.id.t_question_type)).contains("解答题"));
		return correct;
	}

	/** The server's record of u3's answers to the question. */
	private static JSONObject record(String eid) {
		return server.db.getJSONArray("answers").stream().map(o -> (JSONObject) o)
				.filter(r -> "u3".equals(r.getString("uid")) && eid.equals(r.getString("eid"))).findFirst().get();
	}

	private static JSONObject latestCorrection(String eid) {
		JSONArray h = record(eid).getJSONArray("history");
		// The last history entry is taken as the latest attempt. Its `correct` is null until that
		// attempt is marked, which the offline test relies on. An empty history gives index -1 and
		// fails.
		return h.getJSONObject(h.size() - 1).getJSONObject("correct");
	}

	/** The offline data the home screen takes after loading its lists is unpacked and moved into place. */
	private static boolean offlineDataInPlace() {
		File[] packs = new File(GlobalPar.getUnTeacherZip()).listFiles();
		// A missing directory lists as null and counts as not in place. Otherwise at least one
		// pack must exist, and no pack may hold a plain file at its top level.
		return packs != null && packs.length > 0
				&& Arrays.stream(packs).allMatch(d -> Arrays.stream(d.listFiles()).noneMatch(File::isFile));
	}

	private static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the mobile network entry is replaced: subtype 0, marked available, and connected or
		// disconnected in both the detailed and the plain state.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				on ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void homeListsAssignedHomeworkAndHomeworkToCorrect() throws Exception {
		TMainActivity home = home();
		waitFor("assigned list", () -> row(tab(home, 0), "有理数课后练习") != null);
		View draft = row(tab(home, 0), "整式加减草稿");
		// A draft shows a send button and its class name.
		assertEquals(View.VISIBLE, draft.findViewById(R.id.teacher_main_child_item_send).getVisibility());
		assertTrue(texts(draft).contains("一班"));

		home.findViewById(R.id.tmain_tab_correct).performClick();
		waitFor("list to correct", () -> row(tab(home, 1), "有理数课后练习") != null);
		// Drafts never appear in the list to correct.
		assertNull(row(tab(home, 1), "整式加减草稿"));
	}

	@Test
	public void draftIsPublishedAndAnotherDraftDeleted() throws Exception {
		TMainActivity home = home();
		waitFor("drafts", () -> row(tab(home, 0), "正负数草稿") != null);
		// The draft 整式加减草稿 is p2 on the server, as the next assert shows.
		row(tab(home, 0), "整式加减草稿").findViewById(R.id.teacher_main_child_item_send).performClick();
		waitFor("published", () -> "作业已发布".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("publish", practice("p2").getString("status"));
		// published, nobody has submitted yet: no send button any more
		waitFor("list refreshed", () -> row(tab(home, 0), "整式加减草稿").findViewById(R.id.teacher_main_child_item_send)
				.getVisibility() == View.GONE);
		assertTrue(texts(row(tab(home, 0), "整式加减草稿")).contains("暂时无人提交"));

		row(tab(home, 0), "正负数草稿").findViewById(R.id.teacher_main_child_item_delete).performClick();
		// Deleting asks for confirmation first; p3 leaves the server only after the dialog's
		// positive button.
		assertTrue(dialogTexts().contains("确定要删除这份作业吗？"));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_all_positive).performClick();
		waitFor("deleted", () -> "作业已删除".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(practice("p3"));
		waitFor("list refreshed", () -> row(tab(home, 0), "正负数草稿") == null);
	}

	@Test
	public void searchFindsOwnHomeworkByNameAndByPublishDate() throws Exception {
		TMainActivity home = home();
		ListView results = (ListView) home.findViewById(R.id.activity_main_search_expand_listview);
		// The results list is looked up before searching and reused for both searches below.
		home.findViewById(R.id.tmain_search_btn).performClick();
		((EditText) home.findViewById(R.id.tmain_search_edit)).setText("草稿");
		home.findViewById(R.id.tmain_search_commit_btn).performClick();
		waitFor("results by name", () -> row(results, "正负数草稿") != null);
		assertNotNull(row(results, "整式加减草稿"));
		assertNull(row(results, "有理数课后练习"));

		// The publish time `pt` of p1 is formatted in the default time zone, to match the day
		// typed in as a date search.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(practice("p1").getLongValue("pt")));
		((EditText) home.findViewById(R.id.tmain_search_edit)).setText(day);
		home.findViewById(R.id.tmain_search_commit_btn).performClick();
		waitFor("results by date", () -> row(results, "有理数课后练习") != null);
		assertNull(row(results, "正负数草稿"));
	}


	@Test
	public void teacherMarksAnAnswerWrongWithRedPenAndCommits() throws Exception {
		// Tab 1 is the list to correct, and cell 3 opens q4.
		CorrectActivity correct = markWrongWithRedPen(openCorrect(home(), 1, 3));

		// `resultInt` 2 marks wrong here, against 1 for right in the offline test.
		assertEquals(2, latestCorrection("q4").getIntValue("resultInt"));
		assertEquals("the student is asked to correct it", 2, record("q4").getIntValue("finish"));
		String trail = latestCorrection("q4").getString("correctTrail");
		// `correctTrail` names the red-pen drawing stored in the server's files directory.
		// `File.length` gives 0 for a missing file, so this fails both when the file is absent and
		// when it is empty.
		assertTrue(trail, new File(server.filesDir(), trail).length() > 0);
		assertEquals(View.GONE, correct.findViewById(R.id.t_save_button).getVisibility());
	}

	/** Draws a red stroke on the open answer, marks it wrong and commits the correction. */
	static CorrectActivity markWrongWithRedPen(CorrectActivity correct) throws Exception {
		View canvas = correct.findViewById(R.id.tanswer_canvas_view);
		long t = SystemClock.uptimeMillis();
		// One stroke from (20, 30) to (80, 60). All three events share down time t and are 10 ms
		// apart, with no meta keys.
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 30, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, 60, 0));
		correct.findViewById(R.id.t_correct_error).performClick();
		waitFor("save button", () -> correct.findViewById(R.id.t_save_button).getVisibility() == View.VISIBLE);
		Thread.sleep(600); // taps within 500 ms of the last one are ignored
		correct.findViewById(R.id.t_save_button).performClick();
		waitFor("committed", () -> "已批改".equals(ShadowToast.getTextOfLatestToast()));
		return correct;
	}

	@Test
	public void statisticsByStudentByQuestionAndSummaryThatEndsTheHomework() throws Exception {
		TMainActivity home = home();
		home.findViewById(R.id.tmain_tab_correct).performClick();
		waitFor("list to correct", () -> row(tab(home, 1), "有理数课后练习") != null);
		// Tapping the row's content area, rather than a question cell, opens the statistics of p1.
		row(tab(home, 1), "有理数课后练习").findViewById(R.id.teacher_main_child_itemcontent_layout).performClick();
		TStatisticsActivity stats = next(home, TStatisticsActivity.class);
		ListView byUser = (ListView) stats.findViewById(R.id.homework_teacher_practice_listview);
		waitFor("by student", () -> row(byUser, "张小明") != null);
		// q1 and q3 right, q2 wrong, q4 not marked yet
		String mine = texts(row(byUser, "张小明"));
		// 67% fits 2 right out of the 3 marked questions, rounded; `1未批` counts the one unmarked
		// question.
		assertTrue(mine, mine.contains("100%|67%|") && mine.contains("1未批"));
		// One of the class's two students has submitted; 赵小红 is the one still listed as not
		// submitted.
		waitFor("chart", () -> texts(stats.findViewById(R.id.t_committime)).contains("提交: 1/2"));
		assertNotNull(row((ListView) stats.findViewById(R.id.t_uncommit_listview), "赵小红"));

		RadioGroup tabs = (RadioGroup) stats.findViewById(R.id.t_group);
		tabs.check(tabs.getChildAt(1).getId());
		ListView byQuestion = (ListView) stats.findViewById(R.id.homework_teacher_practice_listview_by_item);
		// One row per question, four in all.
		waitFor("by question", () -> byQuestion.getAdapter() != null && byQuestion.getAdapter().getCount() == 4);
		// Row 1 is q2, whose only answer was wrong; row 3 is q4, not marked yet.
		assertTrue(texts(byQuestion.getAdapter().getView(1, null, byQuestion)).contains("0%"));
		assertTrue(texts(byQuestion.getAdapter().getView(3, null, byQuestion)).contains("1未批"));

		tabs.check(tabs.getChildAt(2).getId());
		waitFor("summary", () -> texts(stats.findViewById(R.id.t_wrongstudent)).contains("张小明"));
		assertEquals("有理数的加减法", ((TextView) stats.findViewById(R.id.t_summarize_knames)).getText().toString());
		((EditText) stats.findViewById(R.id.t_content_edit)).setText("加减法的符号要多练习");
		// Saving the summary ends the homework. The server then stores the status `end` with the
		// summary text, and the statistics screen closes.
		stats.findViewById(R.id.t_save_question).performClick();
		waitFor("ended", () -> "作业已终结".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(stats.isFinishing());
		assertEquals("end", practice("p1").getString("status"));
		assertEquals("加减法的符号要多练习", practice("p1").getString("summary"));
	}

	@Test
	public void settingsSetCorrectionModeDownloadOfflineDataAndLogOut() throws Exception {
		TMainActivity home = home();
		home.findViewById(R.id.tmain_setting_btn).performClick();
		TSettingActivity settings = next(home, TSettingActivity.class);
		RadioGroup mode = (RadioGroup) settings.findViewById(R.id.tsetting_correct_type);
		// Choosing the second mode stores 2 under `correctType` in the user data.
		mode.check(mode.getChildAt(1).getId());
		assertEquals(2, APPUtil.getUserDataInt(context(), "correctType"));

		// The cache file names are a String hash plus `.txt`. A hash can be negative, giving a
		// leading minus sign in the name.
		File questions = new File(GlobalPar.getTeacherQue() + ("p1c1" + practice("p1").getLongValue("deadline")).hashCode() + ".txt");
		File byUser = new File(GlobalPar.getTeacherStatisticks() + "p1c1byuser".hashCode() + ".txt");
		// The home screen writes these files on its own. They are deleted only after that has
		// finished, so the asserts below can pass only if the download from settings recreates
		// them.
		waitFor("offline data taken on the home screen", TeacherTest::offlineDataInPlace);
		questions.delete();
		byUser.delete();
		settings.findViewById(R.id.setting_kehou_teacher_offdata_layout).performClick();
		waitFor("offline data", () -> "历史数据更新完成!".equals(ShadowToast.getTextOfLatestToast()));
		// The question cache holds u3's answer, and the by-student statistics hold the same 67%
		// shown on screen.
		assertTrue(FileCache.getFile(questions.getPath()).contains("\"uid\":\"u3\""));
		assertTrue(FileCache.getFile(byUser.getPath()).contains("67%"));

		// Logging out finishes the settings screen, the teacher home and the login screen.
		settings.findViewById(R.id.teacher_exit_btn).performClick();
		assertTrue(settings.isFinishing());
		assertTrue(home.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void aNewSubmissionIsAnnouncedAndItsNoticeOpensTheHome() throws Exception {
		TMainActivity home = home();
		// 张小明 hands in his written answer again
		JSONArray h = record("q4").getJSONArray("history");
		// Moving the latest q4 attempt's commit time to now makes it a new submission on the
		// server.
		h.getJSONObject(h.size() - 1).put("commitTime", System.currentTimeMillis());
		home.findViewById(R.id.tmain_setting_btn).performClick();
		next(home, TSettingActivity.class);
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification must appear; its tap intent opens the teacher home.
		waitFor("notice", () -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification notice = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("张小明提交了作业《有理数课后练习》", shadowOf(notice).getContentText().toString());
		assertEquals(TMainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void correctionMadeOfflineIsCommittedWhenTheHomeScreenIsBackOnline() throws Exception {
		TMainActivity home = home();
		// The offline data must be in place before the network is cut.
		waitFor("offline data", TeacherTest::offlineDataInPlace);
		CorrectActivity correct = openCorrect(home, 1, 3);
		// The network is cut only after the answer has loaded.
		network(false);
		correct.findViewById(R.id.t_correct_right).performClick();
		Thread.sleep(600); // taps within 500 ms of the last one are ignored
		correct.findViewById(R.id.t_correct_actionbar).findViewById(R.id.action_bar_left_btn).performClick();
		waitFor("correcting closed", correct::isFinishing);
		// Closing the screen while offline sends nothing to the server.
		assertNull(latestCorrection("q4"));

		network(true);
		((ListView) main.findViewById(R.id.activity_main_user_listview)).performItemClick(null, 0, 0);
		TMainActivity again = next(main, TMainActivity.class);
		Intent commit = shadowOf(again).getNextStartedService();
		assertEquals(CommitService.class.getName(), commit.getComponent().getClassName());
		// Robolectric only records started services, so the test creates CommitService itself and
		// runs it with flags 0 and start id 1.
		Robolectric.buildService(CommitService.class, commit).create().startCommand(0, 1);
		waitFor("correction on the server", () -> latestCorrection("q4") != null);
		assertEquals(1, latestCorrection("q4").getIntValue("resultInt"));
		waitFor("lists reloaded", () -> row(tab(again, 0), "有理数课后练习") != null);
	}

	@Test
	public void endedHomeworkLeavesTheListToCorrectAndOpensReadOnly() throws Exception {
		// Ending p1 on the server before login makes the home load it as already ended.
		practice("p1").put("status", "end");
		TMainActivity home = home();
		waitFor("assigned list", () -> row(tab(home, 0), "有理数课后练习") != null);
		assertTrue(texts(row(tab(home, 0), "有理数课后练习")).contains("已完结"));
		home.findViewById(R.id.tmain_tab_correct).performClick();
		// With p1 ended, the list to correct shows its empty message.
		waitFor("empty list to correct", () -> texts(home.getSupportFragmentManager().findFragmentByTag("tab1").getView())
				.contains("没有需要批改的作业"));

		// `openCorrect` with tab 0 does not switch tabs, so the assigned tab is selected here
		// first.
		home.findViewById(R.id.tmain_tab_assigned).performClick();
		CorrectActivity correct = openCorrect(home, 0, 3);
		// An ended homework opens read-only: marking is disabled and there is no save button.
		assertFalse(correct.findViewById(R.id.t_correct_right).isEnabled());
		assertEquals(View.GONE, correct.findViewById(R.id.t_save_button).getVisibility());
	}
}
