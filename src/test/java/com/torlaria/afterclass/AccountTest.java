/*
 * Robolectric tests of the account screens, driven by real widget clicks against the shared test
 * server. They cover a refused login, and a password reset and a registration that use SMS codes
 * read back from the server. They also cover offline login with and without a cached user, and the
 * redirects to the profile screen for an unfinished student and for a teacher under audit. Steps
 * that depend on the server use waitFor, and screen changes are checked through the shadow's next
 * started intent.
 */
package com.torlaria.afterclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torlaria.afterclass.activity.LoginActivity;
import com.torlaria.afterclass.activity.MainActivity;
import com.torlaria.afterclass.activity.register.ForgetPwdAcitivty;
import com.torlaria.afterclass.activity.register.RegisterActivity;
import com.torlaria.afterclass.activity.register.UserInfoActivity;

import android.content.Context;
import android.net.ConnectivityManager;

import com.torlaria.afterclass.activity.teacher.TMainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	@Test
	public void wrongPasswordIsRefusedAndNothingOpens() throws Exception {
		LoginActivity login = loginScreen();
		((TextView) login.findViewById(R.id.login_edittext_account)).setText("13800000001");
		((TextView) login.findViewById(R.id.login_edittext_password)).setText("wrong123");
		login.findViewById(R.id.login_button).performClick();
		// Either a toast or a dialog counts as the refusal, so the test does not depend on which
		// one the login screen uses.
		waitFor("refusal", () -> ShadowToast.getTextOfLatestToast() != null || !dialogTexts().isEmpty());
		// getNextStartedActivity returns null when no intent was started, which proves nothing
		// opened after the refusal.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void forgottenPasswordIsResetWithAnSmsCode() throws Exception {
		LoginActivity login = loginScreen();
		login.findViewById(R.id.login_forgetpwd_btn).performClick();
		ForgetPwdAcitivty forget = next(login, ForgetPwdAcitivty.class);
		((EditText) forget.findViewById(R.id.activity_forgetpwd_phoneemail_content)).setText("13800000002");
		forget.findViewById(R.id.activity_forgetpwd_phoneemail_right_btn).performClick();
		// Each step's input only appears once the previous step succeeds, so its presence marks
		// the server's answer.
		waitFor("code step", () -> forget.findViewById(R.id.activity_forgetpwd_code_content) != null);
		// The code is read from what the server recorded for this number, in place of a real SMS.
		String code = server.lastCode("13800000002");
		((EditText) forget.findViewById(R.id.activity_forgetpwd_code_content)).setText(code);
		forget.findViewById(R.id.activity_forgetpwd_code_right_btn).performClick();
		waitFor("new password step", () -> forget.findViewById(R.id.activity_forgetpwd_newpwd_content) != null);
		((EditText) forget.findViewById(R.id.activity_forgetpwd_newpwd_content)).setText("xyz789");
		forget.findViewById(R.id.activity_forgetpwd_newpwd_right_btn).performClick();
		waitFor("home", () -> shadowOf(forget).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(forget).getNextStartedActivity().getComponent().getClassName());

		// Logging in with the new password proves the reset reached the server.
		login("13800000002", "xyz789", MainActivity.class);
	}

	@Test
	public void newStudentRegistersAndJoinsAClassWithItsInviteCode() throws Exception {
		LoginActivity login = loginScreen();
		((android.widget.CheckBox) login.findViewById(R.id.login_checkbox_user_protocol)).setChecked(true);
		login.findViewById(R.id.register_button).performClick();
		RegisterActivity register = next(login, RegisterActivity.class);
		((RadioGroup) register.findViewById(R.id.activity_register_phone_role_group)).check(R.id.activity_register_phone_student);
		((EditText) register.findViewById(R.id.activity_register_phone_content)).setText("13900000009");
		register.findViewById(R.id.activity_register_phone_right_btn).performClick();
		waitFor("code step", () -> register.findViewById(R.id.activity_register_code_content) != null);
		((EditText) register.findViewById(R.id.activity_register_code_content)).setText(server.lastCode("13900000009"));
		register.findViewById(R.id.activity_register_code_right_btn).performClick();
		waitFor("password step", () -> register.findViewById(R.id.activity_register_pwd_content) != null);
		((EditText) register.findViewById(R.id.activity_register_pwd_content)).setText("pass1234");
		register.findViewById(R.id.activity_register_pwd_right_btn).performClick();
		waitFor("profile", () -> shadowOf(register).peekNextStartedActivity() != null);
		UserInfoActivity info = next(register, UserInfoActivity.class);

		((EditText) info.findViewById(R.id.user_info_name)).setText("新同学");
		((RadioGroup) info.findViewById(R.id.user_info_gender_group)).check(R.id.user_info_gender_m);
		((EditText) info.findViewById(R.id.user_info_invite_code)).setText("000000");
		info.findViewById(R.id.user_info_commit_btn).performClick();
		// An unknown invite code must leave the user on the profile screen, showing the error
		// text.
		waitFor("refusal of a wrong code", () -> texts(info.getWindow().getDecorView()).contains("邀请码不存在"));

		((EditText) info.findViewById(R.id.user_info_invite_code)).setText("654321");
		info.findViewById(R.id.user_info_commit_btn).performClick();
		waitFor("home", () -> shadowOf(info).peekNextStartedActivity() != null);
		MainActivity main = next(info, MainActivity.class);
		// The home screen shows the name just entered, so the profile was saved before home
		// opened.
		assertTrue(texts(main.getWindow().getDecorView()).contains("新同学"));
	}

	@Test
	public void offlineLoginNeedsACachedUser() throws Exception {
		// The first login screen is not used for the check; a fresh LoginActivity is started after
		// the network is removed, so it sees the offline state.
		loginScreen();
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing both the Wi-Fi and the mobile network entries leaves the app with no
		// connection.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.login_button).performClick();
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("离线状态下，无缓存用户信息，请联网登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineLoginAfterAnOnlineOneOpensTheTeacherHome() throws Exception {
		// The online login first leaves a user behind for the later offline login to use; that
		// user opens the teacher home.
		login("13800000001", "abc123", MainActivity.class);
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.login_button).performClick();
		waitFor("home", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(TMainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void studentWhoNeverCompletedTheProfileIsSentToItAtLogin() throws Exception {
		// This user never finished the profile, so login lands on the profile screen with the
		// student role and the invite-code field showing.
		UserInfoActivity info = login("13800000005", "abc123", UserInfoActivity.class);
		assertEquals("student", info.getIntent().getStringExtra("role"));
		assertEquals(android.view.View.VISIBLE, info.findViewById(R.id.user_info_invite_code).getVisibility());
	}

	@Test
	public void teacherUnderAuditSeesThatStateUntilTheAuditPasses() throws Exception {
		// The status of the user at index 1, the teacher who logs in below, is set to in_audit
		// before login, so that login shows the audit state and hides the form.
		com.alibaba.fastjson.JSONObject teacher = server.db.getJSONArray("users").getJSONObject(1);
		teacher.put("status", "in_audit");
		UserInfoActivity info = login("13800000002", "abc123", UserInfoActivity.class);
		assertTrue(texts(info.getWindow().getDecorView()).contains("您的教师资料正在审核中"));
		assertEquals(android.view.View.GONE, info.findViewById(R.id.user_info_form_layout).getVisibility());

		// After the status is set back, the audit button checks it again and the teacher reaches
		// the home screen.
		teacher.put("status", "actived");
		info.findViewById(R.id.user_info_audit_btn).performClick();
		waitFor("home", () -> shadowOf(info).peekNextStartedActivity() != null);
		next(info, MainActivity.class);
	}
}
