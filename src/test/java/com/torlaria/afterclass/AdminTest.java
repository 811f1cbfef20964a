/*
 * Robolectric tests of the school administration screens, each reached by logging in and opening
 * the second entry of the home list. They cover creating, editing and dissolving a class, managing
 * groups, SMS and QR invitations, editing and removing students, and searching for and joining a
 * school. Each test checks both the screens and the test server's database. The helpers at the end
 * hold the route to each screen and the waits for data that loads asynchronously. rows turns an
 * adapter's views into text lines, so assertions can compare them as one string. Controllers are
 * paused and resumed before waiting for data changed on another screen.
 */
package com.torlaria.afterclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.internal.telephony.ISms;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torlaria.afterclass.activity.MainActivity;
import com.torlaria.afterclass.activity.adminschool.AddEditGroupActivity;
import com.torlaria.afterclass.activity.adminschool.AdminActivity;
import com.torlaria.afterclass.activity.adminschool.ClassInfoAcitivty;
import com.torlaria.afterclass.activity.adminschool.ClassUserInfoActivity;
import com.torlaria.afterclass.activity.adminschool.CreateClassActivity;
import com.torlaria.afterclass.activity.adminschool.EditUserInfoActivity;
import com.torlaria.afterclass.activity.adminschool.InviteStudentActivity;
import com.torlaria.afterclass.activity.adminschool.InviteTeacherActivity;
import com.torlaria.afterclass.activity.adminschool.LookClassInfoActivity;
import com.torlaria.afterclass.activity.adminschool.SchoolActivity;
import com.torlaria.afterclass.activity.adminschool.SearchSchoolActivity;
import com.torlaria.afterclass.model.UserClass;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class AdminTest extends AppTestBase {

	@Test
	public void adminHomeListsTheTeachersClassAndAllowsOnlyOne() throws Exception {
		AdminActivity admin = admin("13800000001").get();
		ListView list = classList(admin);
		String head = texts(admin.findViewById(R.id.activity_admin_school_top));
		// Passing head as the message shows the actual header text when the check fails.
		assertTrue(head, head.contains("第一实验中学") && head.contains("教师数量:1"));
		// rows gives one line per adapter item, so this matches the whole first class row.
		assertTrue(rows(list), rows(list).contains("一班|七年级  学生：2人"));

		// The footer is the list's last adapter item; with a class already present, it refuses
		// with a toast and opens nothing.
		footer(list).performClick();
		assertEquals("只能创建一个班级", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(admin).getNextStartedActivity());
	}

	@Test
	public void teacherWithoutSchoolFindsAndJoinsOne() throws Exception {
		// This teacher has no school yet, so the header asks for one to be chosen.
		ActivityController<AdminActivity> home = admin("13800000002");
		AdminActivity admin = home.get();
		assertTrue(texts(admin.findViewById(R.id.activity_admin_school_top)).contains("选择您的学校"));
		admin.findViewById(R.id.activity_admin_school_top).performClick();

		SearchSchoolActivity search = next(admin, SearchSchoolActivity.class);
		ListView schools = (ListView) search.findViewById(R.id.activity_admin_search_school_listview);
		// The search list starts with both schools in the test data and narrows to one after a
		// keyword is typed.
		waitFor("every school", () -> schools.getAdapter() != null && schools.getAdapter().getCount() == 2);
		((EditText) search.findViewById(R.id.activity_admin_search_school_edit_text)).setText("实验");
		waitFor("the search result", () -> schools.getAdapter().getCount() == 1);
		assertTrue(rows(schools).contains("第一实验中学"));
		schools.performItemClick(null, 0, 0);

		SchoolActivity school = next(search, SchoolActivity.class);
		View join = school.findViewById(R.id.activity_school_join_btn);
		join.performClick();
		// The join button hides once the join succeeds, and the database must then give the
		// teacher the chosen school's id.
		waitFor("joined", () -> join.getVisibility() == View.GONE);
		assertEquals("s1", server.db.getJSONArray("users").getJSONObject(1).getString("sid"));
		school.findViewById(R.id.action_bar_left_btn).performClick();

		// After pause and resume, the admin home and the cached user must both carry the school's
		// name.
		home.pause().resume();
		waitFor("the school on the admin home", () -> texts(admin.findViewById(R.id.activity_admin_school_top)).contains("第一实验中学"));
		assertEquals("第一实验中学", MyApplication.getInstance().getUserData().getUser().getsName());
	}

	@Test
	public void schoolPageShowsItsTabsAndTheTeacherSetsHisSubject() throws Exception {
		AdminActivity admin = admin("13800000001").get();
		// Waiting for the class list first makes sure the school has loaded before the header is
		// tapped.
		classList(admin);
		admin.findViewById(R.id.activity_admin_school_top).performClick();
		SchoolActivity school = next(admin, SchoolActivity.class);
		// A teacher already in the school is not offered the join button.
		assertEquals(View.GONE, school.findViewById(R.id.activity_school_join_btn).getVisibility());

		// Tabs are opened out of page order, and tab also asserts that the pager moved to the
		// expected page.
		assertTrue(tab(school, 0, R.id.activity_school_tab_record).contains("本周五下午召开家长会"));
		String classes = tab(school, 3, R.id.activity_school_tab_class);
		// Only the start and the end of the text are pinned, so the middle cells may vary.
		assertTrue(classes, classes.startsWith("一班|七年级 王老师") && classes.endsWith("|2|\n"));
		// the teaching teams count the school's teachers of their subject
		String teams = tab(school, 2, R.id.activity_school_tab_tgroup);
		assertTrue(teams, teams.contains("数学教研组|1|") && teams.contains("语文教研组|0|"));
		String teachers = tab(school, 1, R.id.activity_school_tab_teacher);
		assertTrue(teachers, teachers.contains("王老师|数学|"));

		ListView list = tabList(school, 1);
		list.getAdapter().getView(0, null, list).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView subjects = (ListView) dialog.findViewById(R.id.userclass_list);
		// Picking item 2 of the subject dialog must update the cached user, the server record
		// (subject 3) and the teacher's row.
		subjects.performItemClick(subjects.getAdapter().getView(2, null, subjects), 2, 0);
		waitFor("the new subject", () -> "英语".equals(MyApplication.getInstance().getUserData().getUser().getSubjectName()));
		assertEquals("3", server.db.getJSONArray("users").getJSONObject(0).getString("subject"));
		assertTrue(rows(list).contains("王老师|英语|"));
	}

	@Test
	public void classIsEditedDissolvedAndCreatedAgain() throws Exception {
		ActivityController<AdminActivity> home = admin("13800000001");
		AdminActivity admin = home.get();
		ListView list = classList(admin);

		CreateClassActivity edit = editClass(admin, list);
		// The edit screen shows the existing class's invite code.
		assertTrue(texts(edit.getWindow().getDecorView()).contains("班级邀请码：654321"));
		((EditText) edit.findViewById(R.id.afterhomework_createclass_edit_name)).setText("一班（实验）");
		pickIconAndSave(edit, 1);
		JSONObject c1 = server.db.getJSONArray("classes").getJSONObject(0);
		assertEquals("一班（实验）", c1.getString("cname"));
		assertTrue(c1.getString("icon"), c1.getString("icon").startsWith("upload/"));
		home.pause().resume();
		// The home list only shows the new name after the screen resumes.
		waitFor("the new name", () -> rows(list).contains("一班（实验）"));

		CreateClassActivity dissolve = editClass(admin, list);
		dissolve.findViewById(R.id.afterhomework_createclass_dissolve_btn).performClick();
		// The dialog's commit button confirms the dissolve; the screen finishes once the server
		// has deleted the class.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_offdata_commit_btn).performClick();
		waitFor("dissolved", dissolve::isFinishing);
		assertTrue(server.db.getJSONArray("classes").isEmpty());
		home.pause().resume();
		// With no class left, the adapter holds only the footer, hence a count of 1.
		waitFor("no class", () -> list.getAdapter().getCount() == 1);

		footer(list).performClick();
		CreateClassActivity create = next(admin, CreateClassActivity.class);
		assertTrue(texts(create.getWindow().getDecorView()).contains("创建新班级"));
		create.findViewById(R.id.action_bar_right_btn).performClick();
		// Saving without a grade is refused with a toast, and the screen stays open.
		assertEquals("请选择年级", ShadowToast.getTextOfLatestToast());
		// Grade list position 7 is stored as grade 8 on the server and shown in the new row.
		create.findViewById(R.id.afterhomework_createclass_add_grade).performClick();
		((ListView) create.findViewById(R.id.afterhomework_createclass_grade_list)).performItemClick(null, 7, 0);
		((EditText) create.findViewById(R.id.afterhomework_createclass_edit_name)).setText("二班");
		pickIconAndSave(create, 0);
		JSONObject c = server.db.getJSONArray("classes").getJSONObject(0);
		assertEquals(8, c.getIntValue("grade"));
		// A new class gets a fresh six-character invite code and an id different from the
		// dissolved one.
		assertEquals(6, c.getString("inviteCode").length());
		assertNotEquals("c1", c.getString("cid"));
		home.pause().resume();
		waitFor("the new class", () -> rows(list).contains("二班|八年级  学生：0人"));
		List<UserClass> cached = MyApplication.getInstance().getUserData().getUserClassList();
		// The app's cached class list must hold the new class id as well.
		assertEquals(c.getString("cid"), cached.get(0).getCid());
	}

	@Test
	public void classPageGroupsAreCreatedEditedRenamedAndDeleted() throws Exception {
		ActivityController<ClassInfoAcitivty> page = classPage();
		ClassInfoAcitivty info = page.get();
		AdapterView<?> groups = pageGrid(info, 0);
		// Before any group exists, the grid holds only the add cell.
		assertEquals(1, groups.getAdapter().getCount());

		groups.getAdapter().getView(0, null, groups).performClick();
		AddEditGroupActivity add = next(info, AddEditGroupActivity.class);
		((EditText) add.findViewById(R.id.activity_add_edit_group_name)).setText("第一组");
		add.findViewById(R.id.activity_add_edit_group_select).performClick();
		// The pick intent is only peeked, so next can still open the picker, and the same intent
		// is later used to deliver the result.
		Intent pick = shadowOf(add).peekNextStartedActivityForResult().intent;
		ClassUserInfoActivity picker = next(add, ClassUserInfoActivity.class);
		ListView students = studentList(picker);
		students.getAdapter().getView(0, null, students).performClick();
		picker.findViewById(R.id.action_bar_left_btn).performClick();
		// The picker's result is delivered by hand with receiveResult, matched to the request
		// through the peeked intent.
		shadowOf(add).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertTrue(texts(add.getWindow().getDecorView()).contains("已选1人"));
		add.findViewById(R.id.action_bar_right_btn).performClick();
		waitFor("the group saved", add::isFinishing);
		// The group stores the chosen student ids as a JSON array string.
		assertEquals("[\"u3\"]", group().getString("uids"));
		page.pause().resume();
		// the cells on screen: the group, then the add cell
		waitFor("the group shown", () -> texts(groups).startsWith("第一组|") && texts(groups).contains("添加"));

		groupAction(groups, R.id.activity_class_info_group_dialog_members);
		ClassUserInfoActivity members = next(info, ClassUserInfoActivity.class);
		ListView inGroup = studentList(members);
		assertTrue(rows(inGroup).contains("张小明"));
		// Tapping the second row adds the other student, which gives two members.
		inGroup.getAdapter().getView(1, null, inGroup).performClick();
		members.findViewById(R.id.action_bar_right_btn).performClick();
		waitFor("the members saved", members::isFinishing);
		assertEquals("[\"u3\",\"u4\"]", group().getString("uids"));

		groupAction(groups, R.id.activity_class_info_group_dialog_rename);
		AddEditGroupActivity rename = next(info, AddEditGroupActivity.class);
		((EditText) rename.findViewById(R.id.activity_add_edit_group_name)).setText("学习组");
		rename.findViewById(R.id.action_bar_right_btn).performClick();
		waitFor("renamed", rename::isFinishing);
		page.pause().resume();
		waitFor("the new group name", () -> texts(groups).startsWith("学习组|"));

		groupAction(groups, R.id.activity_class_info_group_dialog_delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_offdata_commit_btn).performClick();
		// Deleting leaves only the add cell, and the class's groups array on the server is
		// emptied.
		waitFor("the group deleted", () -> groups.getAdapter().getCount() == 1);
		assertTrue(server.db.getJSONArray("classes").getJSONObject(0).getJSONArray("groups").isEmpty());
	}

	@Test
	public void studentIsInvitedBySmsWithTheClassCode() throws Exception {
		ClassInfoAcitivty info = classPage().get();
		info.findViewById(R.id.activity_class_info_tab_user).performClick();
		AdapterView<?> members = pageGrid(info, 1);
		assertTrue(rows(members), rows(members).contains("一班|") && rows(members).contains("张小明|"));
		// The last grid cell is the invite entry.
		members.getAdapter().getView(members.getAdapter().getCount() - 1, null, members).performClick();

		InviteStudentActivity invite = next(info, InviteStudentActivity.class);
		assertTrue(texts(invite.getWindow().getDecorView()).contains("班级邀请码：654321"));
		ShadowSmsManager.TextSmsParams sms = smsToTheContact(invite, R.id.afterhomework_invite_student_msgbtn);
		// The contact's number, stored with spaces, must be sent without them.
		assertEquals("13912345678", sms.getDestinationAddress());
		assertTrue(sms.getText(), sms.getText().endsWith("654321"));
	}

	/** Taps the SMS button, picks the address book's contact and returns the last part of the message sent to it. */
	private static ShadowSmsManager.TextSmsParams smsToTheContact(Activity invite, int button) {
		// Registers the Contacts provider, so the lookup after the pick returns one row.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// a phone with SMS: splitting a message asks the SMS service for its subscription
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return new Binder();
			}
		});
		invite.findViewById(button).performClick();
		// The button must start a contact pick on the contacts URI; the test answers it with
		// contact 1.
		Intent pick = shadowOf(invite).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		shadowOf(invite).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/** The address book: one contact with one mobile number. */
	public static class Contacts extends DeviceProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// One cursor shape serves both lookups: the phone query gets a number column, and any
			// other query gets the contact id.
			boolean phones = uri.getPath().contains("phones");
			MatrixCursor c = new MatrixCursor(new String[] {phones ? ContactsContract.CommonDataKinds.Phone.NUMBER
					: ContactsContract.Contacts._ID});
			// The number is spaced on purpose; the invite test expects the spaces removed.
			c.addRow(new Object[] {phones ? "139 1234 5678" : "1"});
			return c;
		}
	}

	@Test
	public void teacherIsInvitedWithAQrCode() throws Exception {
		AdminActivity admin = admin("13800000001").get();
		classList(admin);
		admin.findViewById(R.id.activity_admin_school_bottom).performClick();
		InviteTeacherActivity invite = next(admin, InviteTeacherActivity.class);
		ImageView qr = (ImageView) invite.findViewById(R.id.afterhomework_invite_teacher_rqimg);
		waitFor("the QR code", () -> qr.getDrawable() != null);
		Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
		assertEquals(invite.getResources().getDimensionPixelSize(R.dimen.dialog_height), code.getWidth());
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		// The pixels are decoded with ZXing, so the test checks the encoded address itself rather
		// than the image.
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		String address = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
		assertEquals(server.baseUrl() + "/res/kehou-phonehomework-2.7.9.1.apk", address);
		// the SMS invitation carries the same download address
		String sms = smsToTheContact(invite, R.id.afterhomework_invite_teacher_msgbtn).getText();
		// The SMS is compared as a suffix of the share text plus the address, because only the
		// last part of a split message is returned.
		assertTrue(sms, (invite.getString(R.string.share_content) + address).endsWith(sms));
	}

	@Test
	public void studentIsViewedEditedAndRemoved() throws Exception {
		ClassInfoAcitivty info = classPage().get();
		info.findViewById(R.id.action_bar_right_btn).performClick();
		ActivityController<LookClassInfoActivity> look = open(info, LookClassInfoActivity.class);
		ListView list = (ListView) look.get().findViewById(R.id.activity_look_class_info_listview);
		// The class has two students in the test data; the test waits until both rows arrive.
		waitFor("the students", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		list.getAdapter().getView(0, null, list).performClick();
		EditUserInfoActivity edit = next(look.get(), EditUserInfoActivity.class);
		assertEquals("张小明", ((TextView) edit.findViewById(R.id.activity_edit_user_info_name)).getText().toString());
		((EditText) edit.findViewById(R.id.activity_edit_user_info_name)).setText("张明");
		((EditText) edit.findViewById(R.id.activity_edit_user_info_number)).setText("09");
		edit.findViewById(R.id.activity_edit_user_info_radiogroup_girl).performClick();
		edit.findViewById(R.id.action_bar_right_btn).performClick();
		waitFor("saved", edit::isFinishing);
		JSONObject u3 = server.db.getJSONArray("users").getJSONObject(2);
		// Name, number and gender are joined so one assertion checks all three saved fields; the
		// girl option is stored as F.
		assertEquals("张明09F", u3.getString("name") + u3.getString("idNumber") + u3.getString("gender"));
		look.pause().resume();
		waitFor("the new name", () -> rows(list).contains("张明|"));

		list.getAdapter().getView(0, null, list).performClick();
		EditUserInfoActivity remove = next(look.get(), EditUserInfoActivity.class);
		remove.findViewById(R.id.activity_edit_user_info_dissolve_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_offdata_commit_btn).performClick();
		waitFor("removed", remove::isFinishing);
		// Removal deletes the student's key from the class's members object.
		assertFalse(server.db.getJSONArray("classes").getJSONObject(0).getJSONObject("members").containsKey("u3"));
		look.pause().resume();
		waitFor("one student left", () -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void classDissolvedElsewhereRefusesChangesAndClosesItsPage() throws Exception {
		ActivityController<ClassInfoAcitivty> page = classPage();
		page.get().findViewById(R.id.action_bar_right_btn).performClick();
		LookClassInfoActivity look = open(page.get(), LookClassInfoActivity.class).get();
		ListView list = (ListView) look.findViewById(R.id.activity_look_class_info_listview);
		waitFor("the students", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		list.getAdapter().getView(0, null, list).performClick();
		EditUserInfoActivity remove = next(look, EditUserInfoActivity.class);

		// Emptying the server's classes makes the class vanish behind the open screens.
		server.db.getJSONArray("classes").clear();
		remove.findViewById(R.id.activity_edit_user_info_dissolve_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_offdata_commit_btn).performClick();
		waitFor("the refusal", () -> "请求失败，请重试!".equals(ShadowToast.getTextOfLatestToast()));
		// A failed request keeps the edit screen open.
		assertFalse(remove.isFinishing());

		page.pause().resume();
		// On resume, the class page finds its class gone, shows a toast and closes.
		waitFor("the class page closed", page.get()::isFinishing);
		assertEquals("该班级已不存在", ShadowToast.getTextOfLatestToast());
	}

	// ---------- the way there ----------

	/** Logs in and opens the 管理 row of the home shell. */
	private static ActivityController<AdminActivity> admin(String user) throws Exception {
		// Every admin account in these tests uses the same password.
		MainActivity main = login(user, "abc123", MainActivity.class);
		ListView functions = (ListView) main.findViewById(R.id.activity_main_user_listview);
		// The home list has exactly two entries for these users, and item 1 opens AdminActivity.
		assertEquals(2, functions.getAdapter().getCount());
		functions.performItemClick(null, 1, 0);
		return open(main, AdminActivity.class);
	}

	/** The class list of the admin home, once the school is loaded. */
	private static ListView classList(AdminActivity admin) throws Exception {
		ListView list = (ListView) admin.findViewById(R.id.activity_admin_school_listview);
		waitFor("the admin school", () -> list.getAdapter() != null);
		return list;
	}

	/** The teacher's class page, opened from the admin home. */
	private static ActivityController<ClassInfoAcitivty> classPage() throws Exception {
		AdminActivity admin = admin("13800000001").get();
		ListView list = classList(admin);
		list.getAdapter().getView(0, null, list).performClick();
		ActivityController<ClassInfoAcitivty> page = open(admin, ClassInfoAcitivty.class);
		// getInfo becomes non-null once the class has loaded, which the callers rely on.
		waitFor("the class", () -> page.get().getInfo() != null);
		return page;
	}

	private static View footer(ListView list) {
		// The footer is the adapter's last item, built here as a fresh view from the adapter.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private static CreateClassActivity editClass(AdminActivity admin, ListView list) throws Exception {
		list.getAdapter().getView(0, null, list).findViewById(R.id.activity_school_admin_item_edit).performClick();
		CreateClassActivity edit = next(admin, CreateClassActivity.class);
		View icon = edit.findViewById(R.id.afterhomework_createclass_icon);
		// Returns once the icon view is either hidden or carries a tag, so a save does not race
		// the icon load.
		waitFor("the class icon", () -> icon.getVisibility() != View.VISIBLE || icon.getTag() != null);
		return edit;
	}

	private static void pickIconAndSave(CreateClassActivity screen, int icon) throws Exception {
		// The screen finishing is taken as the sign that the server accepted the save.
		screen.findViewById(R.id.afterhomework_createclass_add_icon).performClick();
		((AdapterView<?>) screen.findViewById(R.id.afterhomework_createclass_icon_grade)).performItemClick(null, icon, 0);
		screen.findViewById(R.id.action_bar_right_btn).performClick();
		waitFor("the class saved", screen::isFinishing);
	}

	/** Selects a tab of the school page and returns its rows once loaded. */
	private static String tab(SchoolActivity school, int page, int tab) throws Exception {
		school.findViewById(tab).performClick();
		ListView list = tabList(school, page);
		// Both an adapter and visibility are required, because the list can exist while it is
		// hidden.
		waitFor("tab " + page, () -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
		return rows(list);
	}

	private static ListView tabList(FragmentActivity host, int page) throws Exception {
		return (ListView) pageView(host, R.id.activity_school_viewpager, page).findViewById(R.id.activity_school_listview);
	}

	/** The grid of a class page (0 groups, 1.. members), once filled. */
	private static AdapterView<?> pageGrid(FragmentActivity host, int page) throws Exception {
		AdapterView<?> grid = (AdapterView<?>) pageView(host, R.id.activity_class_info_viewpager, page)
				.findViewById(R.id.fragment_class_info_gridview);
		// The grid counts as ready once it has an adapter.
		waitFor("page " + page, () -> grid.getAdapter() != null);
		return grid;
	}

	private static View pageView(FragmentActivity host, int pager, int page) throws Exception {
		// This is the tag FragmentPagerAdapter gives the fragment at a position, so the page's
		// fragment can be found without the adapter.
		String tag = "android:switcher:" + pager + ":" + page;
		waitFor("page " + page, () -> host.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& host.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		// Also checks that the pager is on that page, so a tab that failed to switch pages fails
		// here.
		assertEquals(page, ((ViewPager) host.findViewById(pager)).getCurrentItem());
		return host.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	private static ListView studentList(ClassUserInfoActivity screen) throws Exception {
		ListView list = (ListView) screen.findViewById(R.id.activity_class_user_list_view);
		// The list counts as loaded at two rows, the class size in the test data.
		waitFor("the class's students", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		return list;
	}

	/** Taps the first group and one button of its settings dialog. */
	private static void groupAction(AdapterView<?> groups, int button) {
		// The first laid-out cell is the group, since the add cell comes after it.
		groups.getChildAt(0).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	private static JSONObject group() {
		JSONArray groups = server.db.getJSONArray("classes").getJSONObject(0).getJSONArray("groups");
		return groups.getJSONObject(0);
	}

	/** The texts of every row an adapter view's adapter makes. */
	private static String rows(AdapterView<?> list) {
		StringBuilder sb = new StringBuilder();
		// A missing adapter yields an empty string instead of an exception.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Each row view is built fresh from the adapter, so items that are off screen are
			// included too.
			sb.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
		}
		return sb.toString();
	}
}
