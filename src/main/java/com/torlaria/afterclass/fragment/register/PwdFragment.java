/*
 * Runs the password step of sign-up: it checks the typed password, sends a signed registration
 * request through the application's shared Volley queue, and on success stores the returned user
 * data and hands off to the activity. onCreateView must run first because onClick and both request
 * callbacks use the views it binds. The register button's listener is removed before sending and
 * put back in each callback, so a second tap cannot send another request until a response or error
 * arrives. The phone number and role come from the hosting activity, which getActivity() is cast
 * to RegisterActivity to reach.
 */
package com.torlaria.afterclass.fragment.register;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.register.RegisterActivity;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.model.UserData;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyUtil;
import com.torlaria.afterclass.util.APPUtil;
import com.torlaria.afterclass.util.FileCache;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.CustomProgressDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 注册第三步：设置密码并创建账号，然后进入完善信息界面
 */
public class PwdFragment extends Fragment implements View.OnClickListener {

	/**
	 * Created on the first submit and reused afterwards; it is made non-cancelable so the user
	 * cannot dismiss it while the request runs.
	 */
	private CustomProgressDialog pdialog = null;
	private Button leftBtn = null;// 返回验证码界面
	private Button rightBtn = null;// 注册按钮
	private EditText contentEdit = null;// 密码输入框
	private TextView tips = null;

	// 6~20位数字或字母
	private String passwordReg = "^[0-9a-zA-Z]{6,20}$";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_register_fragment_pwd,
				container, false);
		leftBtn = (Button) view.findViewById(R.id.activity_register_pwd_left_btn);
		rightBtn = (Button) view.findViewById(R.id.activity_register_pwd_right_btn);
		contentEdit = (EditText) view.findViewById(R.id.activity_register_pwd_content);
		tips = (TextView) view.findViewById(R.id.activity_register_pwd_tips);
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Compared by reference because both buttons share this one listener.
		if (v == leftBtn) {
			((RegisterActivity) getActivity()).ChangeFragment(2, 2);
		} else if (v == rightBtn) {
			String password = contentEdit.getText().toString();
			// The empty check runs first so that an empty field gets its own prompt instead of the
			// length-and-characters message.
			if (password.equals("")) {
				tips.setText("请输入密码");
			} else if (!Pattern.matches(passwordReg, password)) {
				tips.setText("请输入6~20位数字或字母");
			} else {
				// Detaching the listener blocks repeat submits; both callbacks in
				// RegisterJSONByVolley attach it again.
				rightBtn.setOnClickListener(null);
				RegisterJSONByVolley(password);
			}
		}
	}

	/**
	 * 创建账号，返回的用户信息与登录相同
	 */
	private void RegisterJSONByVolley(final String password) {
		// The dialog is shown before the request is queued, and each callback that runs while the
		// fragment is attached dismisses it.
		if (pdialog == null) {
			pdialog = new CustomProgressDialog(getActivity());
			pdialog.setCanceledOnTouchOutside(false);
			pdialog.setCancelable(false);
		}
		pdialog.show();
		final RegisterActivity activity = (RegisterActivity) getActivity();
		// Every form field must be in the map before SignUtils.sign runs, because the map is
		// signed as a whole; the sign field is added only after signing.
		Map<String, String> form = new HashMap<String, String>();
		form.put("appKey", "YOUR_APP_KEY");
		form.put("v", ConfigInfo.apk_version_v);
		form.put("method", ConfigInfo.registerMethod());
		form.put("mobile", activity.getPhone());
		form.put("password", password);
		form.put("role", activity.getRole());
		// The password key is also passed to SignUtils.sign as a separate list next to the form.
		String sign = SignUtils.sign(form, Arrays.asList("password"), "YOUR_APP_SECRET");
		form.put("sign", sign);
		VolleyUtil jsonRequest = new VolleyUtil(ConfigInfo.SERVER_URL,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The reply can arrive after the fragment has been detached; returning
						// early avoids touching views and an activity that are gone.
						if (getActivity() == null) {
							return;
						}
						pdialog.dismiss();
						rightBtn.setOnClickListener(PwdFragment.this);
						// Any reply that has a code field counts as a failure. The trimmed msg is
						// shown, or a generic retry prompt when msg is blank.
						if (response.has("code")) {
							String msg = response.optString("msg").trim();
							tips.setText(msg.length() > 0 ? msg : "注册失败，请重试");
							return;
						}
						UserData data = JsonUtils.createJsonBean(response.toString(), UserData.class);
						// A reply that parses but lacks a session id or a user object also counts
						// as a failure, so nothing is cached.
						if (data == null || data.getSessionId() == null || data.getUser() == null) {
							tips.setText("注册失败，请重试");
							return;
						}
						// The raw reply text is cached in a file under the global root before the
						// teacher flag and the user name are saved.
						FileCache.putStr(GlobalPar.getRoot() + "userdata.txt", response.toString());
						// isTeacher is true only when identity is non-null and contains "teacher";
						// a missing identity counts as not a teacher. The same value is saved
						// under teacherType.
						MyApplication.isTeacher = data.getUser().getIdentity() != null
								&& data.getUser().getIdentity().contains("teacher");
						APPUtil.saveUserDataBoolean(activity, "teacherType", MyApplication.isTeacher);
						APPUtil.setUserPreferences(activity, "uname", activity.getPhone());
						// The plain password is handed on to the next screen.
						activity.toUserInfoActivity(password);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (getActivity() == null) {
							return;
						}
						pdialog.dismiss();
						tips.setText("网络或者服务器异常，无法发送请求");
						rightBtn.setOnClickListener(PwdFragment.this);
					}
				}, form);
		// 注册不可重复提交，不重试
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		// Queuing starts the request. The retry policy above gives a 10000 ms timeout, zero
		// retries and a backoff multiplier of 1.0.
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
}
