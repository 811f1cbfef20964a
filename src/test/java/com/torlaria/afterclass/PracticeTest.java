/*
 * Drives the teacher's homework screens end to end under Robolectric, against the mock server and
 * the seed data that AppTestBase resets before each test. Every test logs in as a teacher and
 * opens 布置作业 with class 一班 chosen. It then adds questions from the bank, from a textbook chapter
 * or as a photo question. Finally it checks the draft file kept under
 * CreatePracticeActivity.getDraftPath() and what the server stored. Screens started with open/next
 * are built from the next started intent. Screens started for a result are built by hand from the
 * recorded intent, and their result code and intent are handed back with receiveResult. After a
 * child screen closes, the create screen is paused and resumed, as returning to it would do,
 * before its texts or the draft are checked.
 */
package com.torlaria.afterclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.torlaria.afterclass.activity.MainActivity;
import com.torlaria.afterclass.activity.teacher.TMainActivity;
import com.torlaria.afterclass.activity.teacher.practice.BankPracticeActivity;
import com.torlaria.afterclass.activity.teacher.practice.ChangeBankPracticeActivity;
import com.torlaria.afterclass.activity.teacher.practice.CreatePracticeActivity;
import com.torlaria.afterclass.activity.teacher.practice.KnowledgesActivity;
import com.torlaria.afterclass.activity.teacher.practice.PhotoCropperActivity;
import com.torlaria.afterclass.activity.teacher.practice.PhotoPracticeActivity;
import com.torlaria.afterclass.activity.teacher.practice.PreViewPracticeActivity;
import com.torlaria.afterclass.model.ParentQuestion;
import com.torlaria.afterclass.util.FileCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class PracticeTest extends AppTestBase {

	/** Teacher home → 作业. */
	private static TMainActivity homework() throws Exception {
		// The seed teacher account; MainActivity is the screen the login must start. Row 0 of the
		// user list is clicked by position with no view, so only the list's item-click listener
		// runs.
		MainActivity main = login("13800000001", "abc123", MainActivity.class);
		((ListView) main.findViewById(R.id.activity_main_user_listview)).performItemClick(null, 0, 0);
		return next(main, TMainActivity.class);
	}

	/** Teacher home → 作业 → 布置作业, with the class 一班 chosen. */
	private static ActivityController<CreatePracticeActivity> createScreen() throws Exception {
		TMainActivity home = homework();
		home.findViewById(R.id.tmain_create_btn).performClick();
		ActivityController<CreatePracticeActivity> c = open(home, CreatePracticeActivity.class);
		View root = c.get().getWindow().getDecorView();
		// The class list comes from the server, so 一班 is awaited before the tap that chooses it.
		// Later tests see that choice as cid c1 on the published practice.
		waitFor("classes", () -> find(root, "一班") != null);
		find(root, "一班").performClick();
		return c;
	}

	/** The first shown text view under root whose text contains text. */
	private static View find(View root, String text) {
		// Hidden subtrees are skipped, so text in an invisible view never matches.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// A match uses contains, not equals, so "正数和负数" also finds the row showing "1.1 正数和负数".
		// The search is depth-first in child order, and the first hit wins.
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
			return root;
		}
		// The instanceof test sits in the loop condition, so a view that is not a group has no
		// children to visit and falls through to null.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = find(((ViewGroup) root).getChildAt(i), text);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** The list row holding text. */
	private static View row(ViewGroup list, String text) {
		// Only children attached to the list are searched, which are the rows laid out on screen.
		// Rows scrolled away or not laid out yet give null.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (find(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The row its adapter makes for the item showing text. */
	private static View made(ListView list, String text) {
		// A null adapter, before the data arrives, gives null, which keeps a waitFor polling. Each
		// item gets a new view from getView, so a tap on the returned view runs the listeners that
		// getView attached, even for rows the list never laid out.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (find(v, text) != null) {
				return v;
			}
		}
		return null;
	}

	private static List<String> draftIds() {
		List<String> ids = new ArrayList<String>();
		// The ids keep the order stored in the draft file, which is the order questions were
		// added.
		for (ParentQuestion pq : FileCache.readObjectPq(CreatePracticeActivity.getDraftPath())) {
			ids.add(pq.getId());
		}
		return ids;
	}

	/** 选择教材: expands the chapter and taps the section (or the chapter's only entry). */
	private static void pickChapter(ActivityController<CreatePracticeActivity> c, int group, String section) throws Exception {
		// Opens 选择教材 from the create screen; the book screen must be the next activity the create
		// screen started.
		c.get().findViewById(R.id.create_practice_sourse_btn).performClick();
		ChangeBankPracticeActivity book = open(c.get(), ChangeBankPracticeActivity.class).get();
		ExpandableListView tree = (ExpandableListView) book.findViewById(R.id.activity_change_bank_practice_listview);
		// The seed book has two chapters; the wait ends only once the adapter reports both.
		waitFor("chapters", () -> tree.getExpandableListAdapter() != null && tree.getExpandableListAdapter().getGroupCount() == 2);
		tree.expandGroup(group);
		waitFor("sections", () -> find(tree, section) != null);
		find(tree, section).performClick();
		// The book screen finishes itself once a section is tapped; only after that is the create
		// screen resumed.
		waitFor("chapter questions", book::isFinishing);
		c.pause().resume();
	}

	@Test
	public void bankQuestionsArePickedByKnowledgePointAndType() throws Exception {
		ActivityController<CreatePracticeActivity> c = createScreen();
		c.get().findViewById(R.id.create_practice_bank_btn).performClick();
		BankPracticeActivity bank = open(c.get(), BankPracticeActivity.class).get();
		// "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
		// pages, so this is the list of the first page.
		ListView list = (ListView) bank.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.activity_bank_practice_my_viewpager + ":0").getView()
				.findViewById(R.id.fragment_bank_practice_listview);
		waitFor("knowledge points", () -> row(list, "合并同类项") != null);
		// With all question types shown, the 正数和负数 row's count includes a 2.
		assertTrue(texts(row(list, "正数和负数")).contains("2"));

		bank.findViewById(R.id.activity_bank_practice_change_group3).performClick(); // 单选
		// The rows are reloaded for the type, so the wait ends when 合并同类项 has gone but 正数和负数
		// remains.
		waitFor("single-choice points", () -> row(list, "合并同类项") == null && row(list, "正数和负数") != null);
		// texts(list) is only the failure message, printing the whole list.
		assertTrue(texts(list), texts(row(list, "正数和负数")).contains("1") && row(list, "有理数的加减法") == null);
		row(list, "正数和负数").findViewById(R.id.bank_practice_checklayout).performClick();
		waitFor("counter", () -> row(list, "正数和负数").findViewById(R.id.bank_practice_andsubview).isShown());
		ViewGroup counter = (ViewGroup) row(list, "正数和负数").findViewById(R.id.bank_practice_andsubview);
		// Child 1 of the counter shows the amount, and the assertion expects it to stay at 1 after
		// two taps on child 2.
		counter.getChildAt(2).performClick();
		counter.getChildAt(2).performClick(); // only one single-choice question there
		assertEquals("1", ((TextView) counter.getChildAt(1)).getText().toString());
		bank.findViewById(R.id.action_bar_right_btn).performClick();
		waitFor("bank closes", bank::isFinishing);

		// Resuming the create screen, as coming back from the bank would, so its header and the
		// draft can be checked.
		c.pause().resume();
		assertTrue(texts(c.get().getWindow().getDecorView()).contains("题目（共1题）"));
		assertEquals(Arrays.asList("q1"), draftIds());
	}

	@Test
	public void textbookChaptersAddTheirQuestions() throws Exception {
		ActivityController<CreatePracticeActivity> c = createScreen();
		// The draft keeps pick order: q4 from the second chapter comes first, then q1 and q3 from
		// section 1.1.
		pickChapter(c, 1, "全章"); // a chapter without sections
		pickChapter(c, 0, "1.1 正数和负数");
		assertEquals(Arrays.asList("q4", "q1", "q3"), draftIds());
		assertTrue(texts(c.get().getWindow().getDecorView()).contains("题目（共3题）"));
	}

	/** Robolectric has no media provider, which scans the camera's output file (target SDK 22); this one answers with the file's own address. */
	public static class Media extends DeviceProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Whatever method is called, arg is treated as a file path and answered with that
			// file's file: Uri under Intent.EXTRA_STREAM.
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
	}

	/** Taps the add tile of a photo list, "takes" the photo and saves the crop. */
	private static void takePhoto(PhotoPracticeActivity photo, int list) throws Exception {
		// The add tile is in a list whose footer appears only after the screen has laid it out, so
		// it is awaited first.
		View tile = photo.findViewById(list);
		waitFor("add tile", () -> tile.findViewById(R.id.photo_practice_footer_img) != null);
		tile.findViewById(R.id.photo_practice_footer_img).performClick();
		// The camera intent is only recorded, never run; the test plays the camera's part itself.
		IntentForResult camera = shadowOf(photo).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A 320×240 all-black JPEG is written to the EXTRA_OUTPUT path, so a real image file is
		// there when the result arrives. The data intent is null, as with a camera given
		// EXTRA_OUTPUT.
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", shot);
		shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, null);

		IntentForResult crop = shadowOf(photo).getNextStartedActivityForResult();
		// The crop screen that the photo screen asked for is built from that recorded intent, and
		// its saved result is handed back.
		PhotoCropperActivity cropper = Robolectric.buildActivity(PhotoCropperActivity.class, crop.intent).setup().get();
		// Pending main-looper work of the crop screen runs before its save button is tapped.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		cropper.findViewById(R.id.afterhomework_takepicture_save_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		shadowOf(photo).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
	}

	@Test
	public void photoQuestionIsMadeWithAnswerKnowledgePointAndPhotos() throws Exception {
		ActivityController<CreatePracticeActivity> c = createScreen();
		// Registered before the photo screen opens, so the scan of the camera's file reaches
		// Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		c.get().findViewById(R.id.create_practice_photo_btn).performClick();
		PhotoPracticeActivity photo = open(c.get(), PhotoPracticeActivity.class).get();
		View root = photo.getWindow().getDecorView();
		ListView types = (ListView) photo.findViewById(R.id.photo_practice_subject_type);
		// Four question types are expected once they have loaded.
		waitFor("question types", () -> types.getAdapter() != null && types.getAdapter().getCount() == 4);
		types.performItemClick(null, 0, 0); // 单选题
		ViewGroup answers = (ViewGroup) photo.findViewById(R.id.objective_practice_right_answerlist);
		waitFor("answer card", () -> find(answers, "B") != null);
		find(answers, "B").performClick();

		photo.findViewById(R.id.objective_practice_kids_btn).performClick();
		IntentForResult pick = shadowOf(photo).getNextStartedActivityForResult();
		// The knowledge-point picker was started for a result; it is built from that intent, and
		// after its confirm button its result code and data go back to the photo screen.
		KnowledgesActivity points = Robolectric.buildActivity(KnowledgesActivity.class, pick.intent).setup().get();
		ExpandableListView tree = knowledgeTree(points);
		waitFor("points", () -> find(tree, "正数和负数") != null);
		find(tree, "正数和负数").performClick();
		points.findViewById(R.id.action_bar_right_btn).performClick();
		shadowOf(photo).receiveResult(pick.intent, shadowOf(points).getResultCode(), shadowOf(points).getResultIntent());
		assertTrue(texts(root).contains("正数和负数"));

		takePhoto(photo, R.id.photo_practice_content_list);
		takePhoto(photo, R.id.objective_practice_analysis_list);
		photo.findViewById(R.id.action_bar_right_btn).performClick();
		waitFor("question made", photo::isFinishing);

		c.pause().resume();
		ParentQuestion pq = FileCache.readObjectPq(CreatePracticeActivity.getDraftPath()).get(0);
		// Type 1 with the name 单选题, the point chosen above, and answer B on the first answer card.
		assertEquals(1, pq.getType());
		assertEquals("单选题", pq.getTx());
		assertEquals("[正数和负数]", String.valueOf(pq.getKnames()));
		assertEquals("[B]", String.valueOf(pq.getHistoryList().get(0).getAnswerCardList().get(0).getAnswers()));
		// The content and the solution hold image tags, and the content's tag points at the mock
		// server's upload path.
		assertTrue(pq.getContentHtml().contains("<img src=\"" + server.baseUrl() + "/res/upload/"));
		assertTrue(pq.getMsolution().getContentHtml().contains("<img"));
		// The last entry of the questions array is the newest. It must carry this draft question's
		// id and the logged-in teacher u1.
		JSONObject stored = server.db.getJSONArray("questions").getJSONObject(server.db.getJSONArray("questions").size() - 1);
		assertEquals(pq.getId(), stored.getString("id"));
		assertEquals("u1", stored.getString("uid"));
	}

	@Test
	public void withThreeKnowledgePointsChosenAChosenOneCanStillBeUnchecked() throws Exception {
		ActivityController<CreatePracticeActivity> c = createScreen();
		c.get().findViewById(R.id.create_practice_photo_btn).performClick();
		PhotoPracticeActivity photo = open(c.get(), PhotoPracticeActivity.class).get();
		photo.findViewById(R.id.objective_practice_kids_btn).performClick();
		IntentForResult pick = shadowOf(photo).getNextStartedActivityForResult();
		KnowledgesActivity points = Robolectric.buildActivity(KnowledgesActivity.class, pick.intent).setup().get();
		ExpandableListView tree = knowledgeTree(points);
		// Group 0 is already expanded by knowledgeTree; group 1 holds 合并同类项.
		tree.expandGroup(1);
		waitFor("points", () -> find(tree, "合并同类项") != null);
		// Three points are checked in turn across both groups, which is the state the test name is
		// about.
		for (String name : new String[] {"正数和负数", "有理数的加减法", "合并同类项"}) {
			find(tree, name).performClick();
		}
		// The main looper is idled so any state change from the taps has run before the check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(find(tree, "正数和负数").isEnabled());
	}

	private static ExpandableListView knowledgeTree(KnowledgesActivity points) throws Exception {
		ExpandableListView tree = (ExpandableListView) points.findViewById(R.id.after_practice_knowledges_expandlist);
		// The adapter exists only once the points have loaded; expanding earlier would have no
		// groups to open.
		waitFor("knowledge tree", () -> tree.getExpandableListAdapter() != null);
		tree.expandGroup(0);
		return tree;
	}

	@Test
	public void previewShowsTheDraftWithoutReplacingIt() throws Exception {
		ActivityController<CreatePracticeActivity> c = createScreen();
		pickChapter(c, 0, "1.1 正数和负数");
		c.get().findViewById(R.id.create_practice_preview_btn).performClick();
		PreViewPracticeActivity preview = open(c.get(), PreViewPracticeActivity.class).get();
		View root = preview.getWindow().getDecorView();
		// "1/2" is the position shown for the first of the two questions from section 1.1.
		waitFor("first question", () -> texts(root).contains("1/2"));
		assertTrue(texts(root).contains("单选题"));
		// next() is called on the activity directly, not reached through a swipe.
		preview.next();
		waitFor("second question", () -> texts(root).contains("2/2") && texts(root).contains("判断题"));
		// The preview leaves the draft as it was: the same two ids in the same order.
		assertEquals(Arrays.asList("q1", "q3"), draftIds());
	}

	@Test
	public void draftIsSavedThenAnotherIsPublishedToTheClass() throws Exception {
		ActivityController<CreatePracticeActivity> c = createScreen();
		pickChapter(c, 0, "1.1 正数和负数");
		ListView questions = (ListView) c.get().findViewById(R.id.create_practice_listview);
		// Section 1.1 gives two rows, q1 then q3; the row at 0 is q1.
		waitFor("draft rows", () -> questions.getChildCount() == 2);
		questions.getChildAt(0).findViewById(R.id.create_practice_child_item_delete_btn).performClick();
		// Deleting first shows a confirmation dialog; the draft changes only after its positive
		// button.
		assertTrue(dialogTexts().contains("确定删除第1题吗？"));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_all_positive).performClick();
		assertEquals(Arrays.asList("q3"), draftIds());
		((EditText) c.get().findViewById(R.id.create_practice_title_edit)).setText("判断练习");
		c.get().findViewById(R.id.action_bar_right_btn).performClick(); // 保 存
		waitFor("saved", c.get()::isFinishing);
		// The newest practice is last; a save stores it as "unpublish" with only the remaining q3.
		JSONObject saved = server.db.getJSONArray("practices").getJSONObject(server.db.getJSONArray("practices").size() - 1);
		assertEquals("判断练习", saved.getString("title"));
		assertEquals("unpublish", saved.getString("status"));
		assertEquals("[\"q3\"]", saved.getJSONArray("eids").toJSONString());

		// A second create screen. Its draft ends up holding only q4, so the saved draft above did
		// not carry over.
		c = createScreen();
		pickChapter(c, 1, "全章");
		((EditText) c.get().findViewById(R.id.create_practice_title_edit)).setText("整式作业");
		c.get().findViewById(R.id.create_practice_publish_btn).performClick();
		waitFor("published", c.get()::isFinishing);
		JSONObject published = server.db.getJSONArray("practices").getJSONObject(server.db.getJSONArray("practices").size() - 1);
		assertEquals("整式作业", published.getString("title"));
		assertEquals("c1", published.getString("cid"));
		assertEquals("publish", published.getString("status"));
		// Publishing stores a deadline later than now, without the test setting one.
		assertTrue(published.getLongValue("deadline") > System.currentTimeMillis());
		assertEquals("[\"q4\"]", published.getJSONArray("eids").toJSONString());
	}

	@Test
	public void unpublishedHomeworkIsEditedFromTheListAndPublished() throws Exception {
		TMainActivity home = homework();
		// "tab0" is the tag of the first tab's fragment on the teacher home.
		ListView list = (ListView) home.getSupportFragmentManager().findFragmentByTag("tab0").getView()
				.findViewById(R.id.teacher_main_child_listview);
		// made() is used because the draft row may not be laid out yet.
		waitFor("draft row", () -> made(list, "正负数草稿") != null);
		made(list, "正负数草稿").findViewById(R.id.teacher_main_child_item_edit).performClick();
		ActivityController<CreatePracticeActivity> c = open(home, CreatePracticeActivity.class);
		EditText title = (EditText) c.get().findViewById(R.id.create_practice_title_edit);
		waitFor("homework loaded", () -> "正负数草稿".equals(title.getText().toString()));
		assertEquals(Arrays.asList("q1"), draftIds());
		pickChapter(c, 0, "1.1 正数和负数"); // q1 is already in it, so only q3 comes
		assertEquals(Arrays.asList("q1", "q3"), draftIds());
		c.get().findViewById(R.id.create_practice_publish_btn).performClick();
		waitFor("published", c.get()::isFinishing);
		// The seed's third practice p3 is updated in place at index 2 rather than appended, now
		// published with both questions.
		JSONObject p3 = server.db.getJSONArray("practices").getJSONObject(2);
		assertEquals("p3", p3.getString("id"));
		assertEquals("publish", p3.getString("status"));
		assertEquals("[\"q1\",\"q3\"]", p3.getJSONArray("eids").toJSONString());
	}

	@Test
	public void saveRefusedByTheServerKeepsTheScreenAndTheDraft() throws Exception {
		ActivityController<CreatePracticeActivity> c = createScreen();
		pickChapter(c, 1, "全章");
		((EditText) c.get().findViewById(R.id.create_practice_title_edit)).setText("整式作业");
		// The teacher u1 is removed from the first class's members after the screen loaded.
		JSONObject members = server.db.getJSONArray("classes").getJSONObject(0).getJSONObject("members");
		members.remove("u1"); // meanwhile the teacher left the class
		c.get().findViewById(R.id.create_practice_publish_btn).performClick();
		// The server's refusal shows as a toast. The screen stays open and the draft still holds
		// q4.
		waitFor("refusal", () -> "您不是该班级的老师".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(c.get().isFinishing());
		assertEquals(Arrays.asList("q4"), draftIds());
	}
}
