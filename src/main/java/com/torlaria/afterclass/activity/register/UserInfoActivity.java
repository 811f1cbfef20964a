/*
 * Lets a signed-in user whose account is not yet active complete a profile, or shows a teacher the
 * audit status. onCreate takes role and password from the intent and uses showStatus to pick the
 * form or the audit panel from the saved session status. The commit and recheck buttons each build
 * a base map with newForm and add their own fields. postForm then signs the map, shows a blocking
 * progress dialog and posts it with Volley. SaveUserInfo handles the reply: it shows an error,
 * switches the panel, or stores the new session and opens MainActivity.
 */
package com.torlaria.afterclass.activity.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.MainActivity;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.model.UserClass;
import com.torlaria.afterclass.model.UserData;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyUtil;
import com.torlaria.afterclass.util.APPUtil;
import com.torlaria.afterclass.util.FileCache;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.CustomProgressDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 完善用户信息：未激活用户填写姓名、性别（学生还需班级邀请码）；
 * 审核中或审核未通过的老师只显示审核状态，可用登录密码重新查询。
 * userdata.txt 中已保存会话。
 */
public class UserInfoActivity extends Activity implements View.OnClickListener {

	private CustomProgressDialog pdialog = null;
	private ImageButton backBtn = null;
	private LinearLayout formLayout = null;// 信息表单
	private LinearLayout auditLayout = null;// 审核状态
	private EditText nameEdit = null;
	private RadioGroup genderGroup = null;
	private EditText codeEdit = null;// 班级邀请码（学生）
	private Button commitBtn = null;
	private TextView auditText = null;
	private Button auditBtn = null;// 重新查询审核状态
	private TextView tips = null;
	/**
	 * Without a role extra the screen acts as teacher: the invite code field is hidden and no
	 * inviteCode is sent.
	 */
	private String role = "teacher";
	/**
	 * Used only by the audit recheck, which resends it as the login password.
	 */
	private String password = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info_layout);
		if (getIntent().getStringExtra("role") != null) {
			role = getIntent().getStringExtra("role");
		}
		if (getIntent().getStringExtra("password") != null) {
			password = getIntent().getStringExtra("password");
		}
		initview();
		UserData userData = MyApplication.getInstance().getUserData();
		if (userData != null && userData.getUser() != null && userData.getUser().getName() != null) {
			nameEdit.setText(userData.getUser().getName());
		}
		codeEdit.setVisibility(role.equals("student") ? View.VISIBLE : View.GONE);
		// Missing user data counts as an empty status, which shows the form.
		showStatus(userData == null ? "" : userData.getStatus());
	}

	private void initview() {
		backBtn = (ImageButton) findViewById(R.id.user_info_back_btn);
		formLayout = (LinearLayout) findViewById(R.id.user_info_form_layout);
		auditLayout = (LinearLayout) findViewById(R.id.user_info_audit_layout);
		nameEdit = (EditText) findViewById(R.id.user_info_name);
		genderGroup = (RadioGroup) findViewById(R.id.user_info_gender_group);
		codeEdit = (EditText) findViewById(R.id.user_info_invite_code);
		commitBtn = (Button) findViewById(R.id.user_info_commit_btn);
		auditText = (TextView) findViewById(R.id.user_info_audit_text);
		auditBtn = (Button) findViewById(R.id.user_info_audit_btn);
		tips = (TextView) findViewById(R.id.user_info_tips);
		backBtn.setOnClickListener(this);
		commitBtn.setOnClickListener(this);
		auditBtn.setOnClickListener(this);
	}

	/** 审核中、审核未通过只显示状态，其余显示表单 **/
	private void showStatus(String status) {
		// Trimming lets " in_audit " match; any other status, including "" and "not_active", shows
		// the form.
		status = status == null ? "" : status.trim();
		boolean audit = status.equals("in_audit") || status.equals("audit_fail");
		formLayout.setVisibility(audit ? View.GONE : View.VISIBLE);
		auditLayout.setVisibility(audit ? View.VISIBLE : View.GONE);
		if (status.equals("in_audit")) {
			auditText.setText("您的教师资料正在审核中，审核通过后即可使用");
		} else if (status.equals("audit_fail")) {
			auditText.setText("您的教师资料审核未通过，请联系学校管理员");
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			myfinish();
		} else if (v == commitBtn) {
			String name = nameEdit.getText().toString().trim();
			String code = codeEdit.getText().toString().trim();
			// getCheckedRadioButtonId returns -1 when no gender is chosen.
			int genderId = genderGroup.getCheckedRadioButtonId();
			if (name.equals("")) {
				tips.setText("请输入姓名");
			} else if (genderId == -1) {
				tips.setText("请选择性别");
			} else if (role.equals("student") && code.equals("")) {
				tips.setText("请输入班级邀请码");
			} else {
				tips.setText("");
				Map<String, String> form = newForm(ConfigInfo.saveProfileMethod());
				form.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
				form.put("name", name);
				// Any checked button other than the male one is sent as "F".
				form.put("gender", genderId == R.id.user_info_gender_m ? "M" : "F");
				if (role.equals("student")) {
					form.put("inviteCode", code);
				}
				postForm(form);
			}
		} else if (v == auditBtn) {
			// 重新登录以获取最新的审核状态
			tips.setText("");
			Map<String, String> form = newForm(ConfigInfo.getLogonMethod());
			// Rechecking calls the login method with the saved username, so SaveUserInfo handles
			// its reply the same way as a login.
			form.put("userName", MyApplication.getInstance().getUserData().getUser().getUsername());
			form.put("password", password);
			postForm(form);
		}
	}

	private Map<String, String> newForm(String method) {
		Map<String, String> form = new HashMap<String, String>();
		form.put("appKey", "YOUR_APP_KEY");
		form.put("v", ConfigInfo.apk_version_v);
		form.put("method", method);
		return form;
	}

	/** 签名后提交，回复为用户信息或 {"code","msg"} **/
	private void postForm(Map<String, String> form) {
		// The signature covers the map as built so far, so every other field must be added first
		// and sign put in last.
		String sign = SignUtils.sign(form, Arrays.asList("password"), "YOUR_APP_SECRET");
		form.put("sign", sign);
		// The dialog is created once and reused; it cannot be cancelled, so it stays up until the
		// reply or error callback dismisses it.
		if (pdialog == null) {
			pdialog = new CustomProgressDialog(this);
			pdialog.setCanceledOnTouchOutside(false);
			pdialog.setCancelable(false);
		}
		pdialog.show();
		VolleyUtil jsonRequest = new VolleyUtil(ConfigInfo.SERVER_URL,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// A reply that arrives after the screen started finishing is dropped, so
						// the views of a closing activity are not touched.
						if (isFinishing()) {
							return;
						}
						pdialog.dismiss();
						SaveUserInfo(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (isFinishing()) {
							return;
						}
						pdialog.dismiss();
						tips.setText("网络或者服务器异常，无法发送请求");
					}
				}, form);
		// 10 second timeout with 0 retries, so each submit is sent once; the 1.0 backoff
		// multiplier has no effect without retries.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * 保存用户信息（同登录）：已激活的老师、已加入班级的学生进入主界面
	 */
	private void SaveUserInfo(JSONObject response) {
		// An error reply is recognised by its "code" key before any parsing; a blank msg falls
		// back to a generic message.
		if (response.has("code")) {
			String msg = response.optString("msg").trim();
			tips.setText(msg.length() > 0 ? msg : "提交失败，请重试");
			return;
		}
		UserData data = JsonUtils.createJsonBean(response.toString(), UserData.class);
		// Without a session id and a user the reply counts as failed, and the saved session is
		// left as it was.
		if (data == null || data.getSessionId() == null || data.getUser() == null) {
			tips.setText("提交失败，请重试");
			return;
		}
		// Only a reply that passed the checks overwrites userdata.txt.
		FileCache.putStr(GlobalPar.getRoot() + "userdata.txt", response.toString());
		// identity is matched as a substring, so any value containing "teacher" counts and a null
		// identity means student; the flag is also stored in preferences so that the main screens
		// can restore it.
		MyApplication.isTeacher = data.getUser().getIdentity() != null
				&& data.getUser().getIdentity().contains("teacher");
		APPUtil.saveUserDataBoolean(this, "teacherType", MyApplication.isTeacher);
		String status = data.getStatus() == null ? "" : data.getStatus().trim();
		// Any status other than "actived" keeps the user here: "in_audit" switches to the audit
		// panel, while "not_active" keeps the form and adds a prompt.
		if (!status.equals("actived")) {
			showStatus(status);
			if (status.equals("not_active")) {
				tips.setText("请完善个人信息");
			}
			return;
		}
		// An active student with no class means the invite code joined nothing. Otherwise the
		// first class is used and its fields are saved under cid, grade, sname and sclass.
		if (!MyApplication.isTeacher) {
			List<UserClass> classes = data.getUserClassList();
			if (classes == null || classes.size() == 0) {
				tips.setText("请输入正确的班级邀请码");
				return;
			}
			UserClass userClass = classes.get(0);
			APPUtil.setUserPreferences(this, "cid", userClass.getCid());
			APPUtil.setUserIntPreferences(this, "grade", userClass.getGrade());
			APPUtil.setUserPreferences(this, "sname", userClass.getSname());
			APPUtil.setUserPreferences(this, "sclass", userClass.getCname());
		}
		Intent ii = new Intent(this, MainActivity.class);
		ii.putExtra("panel", "panel");
		startActivity(ii);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		// Finishing removes this screen from the back stack, so leaving MainActivity does not
		// return here.
		finish();
	}

	private void myfinish() {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
