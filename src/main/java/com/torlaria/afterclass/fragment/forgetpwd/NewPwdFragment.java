/*
 * Runs the last step of password recovery: it takes a new password, sends it with the account name
 * from ForgetPwdAcitivty, and routes the user according to the returned account. onClick validates
 * the input, disables submit and calls CommitNewPwdJSONByVolley. On success the JSON goes to
 * SaveUserInfo, which caches it to a file, sets and stores MyApplication.isTeacher, and chooses a
 * destination from the account status. getUserInfo and SwitchActivity end in one of the activity's
 * navigation methods. Dialog handling and the keyboard lift work as in the code step, through a
 * handler guarded by the activity field.
 */
package com.torlaria.afterclass.fragment.forgetpwd;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.register.ForgetPwdAcitivty;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.log.MyToastInfo;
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

public class NewPwdFragment extends Fragment implements View.OnClickListener {
	private CustomProgressDialog pdialog = null;
	private RelativeLayout mainLayout = null;
	private ImageButton leftBtn = null;
	private ImageButton rightBtn = null;
	private EditText contentEdit = null;
	/**
	 * Accepts 6 to 20 ASCII letters or digits. "abc12" (five characters) fails, "abc123" passes,
	 * and any symbol or space fails.
	 */
	private String passwordReg = "^[0-9a-zA-Z]{6,20}$";
	private Activity activity = null;
	private TextView tips = null;
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_TIME_OUT = 4;

	/**
	 * Every message is ignored after onDestroy nulls activity or while the activity is finishing,
	 * so queued dismisses cannot reach a dead window.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (activity == null || activity.isFinishing())
				return;
			switch (msg.what) {
			case SHOW_DIALOG:
				if (activity != null && !activity.isFinishing()) {
					if (pdialog == null) {
						pdialog = new CustomProgressDialog(activity);
						pdialog.setCanceledOnTouchOutside(false);
						pdialog.setCancelable(false);
					}
					if (pdialog != null && !pdialog.isShowing()) {
						pdialog.show();
					}
				}
				break;
			case DISMISS_DIALOG:
				if (activity != null && !activity.isFinishing() && pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
				break;
			case INT_GET_INFO_FAILED:
				MyToastInfo.ShowToast(activity, "无法获取数据");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			case INT_TIME_OUT:
				MyToastInfo.ShowToast(activity, "连接超时！");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;

			default:
				break;
			}

		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_forgetpwd_fragement_newpwd, container, false);
		activity = getActivity();
		LayoutInflater.from(getActivity());
		initview(view);
		addListener();
		return view;
	}

	private void addListener() {
		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The layout moves up by a seventh of the height hidden from the visible frame;
				// 700 px hidden gives a translation of -100.
				int i = mainLayout.getRootView().getHeight() - mainLayout.getHeight();
				Rect r = new Rect();
				mainLayout.getWindowVisibleDisplayFrame(r);
				int screenHeight = mainLayout.getRootView().getHeight();
				int heightDifference = screenHeight - (r.bottom - r.top);
				if (heightDifference != 0) {
					mainLayout.setTranslationY(-heightDifference / 7);
				} else {
					mainLayout.setTranslationY(0);
				}
			}
		});
		// Typing clears any previous validation or network message.
		contentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				tips.setText("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		System.out.println("onActivityCreated");
		activity = getActivity();
	}

	/**
	 * No hint is set up front here; tips only ever shows errors.
	 */
	private void initview(View view) {
		leftBtn = (ImageButton) view.findViewById(R.id.activity_forgetpwd_newpwd_left_btn);
		rightBtn = (ImageButton) view.findViewById(R.id.activity_forgetpwd_newpwd_right_btn);
		contentEdit = (EditText) view.findViewById(R.id.activity_forgetpwd_newpwd_content);
		mainLayout = (RelativeLayout) view.findViewById(R.id.forget_main_pwd_layout);
		tips = (TextView) view.findViewById(R.id.activity_forgetpwd_newpwd_tips);
		rightBtn.setOnClickListener(this);
		leftBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == rightBtn) {
			String editContent = contentEdit.getText().toString();
			if (editContent == null || editContent.equals("")) {
				tips.setText("请输入新密码");
			} else {
				if (Pattern.matches(passwordReg, editContent)) {
					// Removing the listener stops a second submit while a request is in flight;
					// both callbacks restore it.
					rightBtn.setOnClickListener(null);
					CommitNewPwdJSONByVolley(editContent);
				} else {
					tips.setText("请输入6~20位数字或字母");
				}
			}
		} else if (v == leftBtn) {
			((ForgetPwdAcitivty) getActivity()).ChangeFragment(2, 2);
		}
	}

	private void CommitNewPwdJSONByVolley(final String newpwd) {
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String, String> form = new HashMap<String, String>();
		form.put("appKey", "YOUR_APP_KEY");
		form.put("v", ConfigInfo.apk_version_v);
		form.put("method", ConfigInfo.backPwd());
		// The account name comes from the activity, so the host must have stored it before this
		// step.
		form.put("userName", ((ForgetPwdAcitivty) getActivity()).getName());
		form.put("newpwd", newpwd);
		// The signature covers only the fields put before this call; "sign" itself is added
		// afterwards.
		String sign = SignUtils.sign(form, Arrays.asList("password"), "YOUR_APP_SECRET");
		form.put("sign", sign);
		VolleyUtil jsonRequest = new VolleyUtil(ConfigInfo.SERVER_URL, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// SaveUserInfo runs only while the fragment is attached, because it uses
				// getActivity for preferences, toasts and navigation. The button and dialog are
				// reset either way.
				if (getActivity() != null)
					SaveUserInfo(response.toString(), newpwd);
				if (rightBtn != null)
					rightBtn.setOnClickListener(NewPwdFragment.this);
				handler.sendEmptyMessage(DISMISS_DIALOG);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				System.out.println("sorry,Error");
				tips.setText("网络或者服务器异常，无法发送请求");
				if (rightBtn != null)
					rightBtn.setOnClickListener(NewPwdFragment.this);
				handler.sendEmptyMessage(DISMISS_DIALOG);
			}
		}, form);
		// Timeout is 5000 ms with one retry, and the retry waits 10000 ms because Volley adds the
		// timeout times the multiplier.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulling activity after the dismiss makes the handler drop late messages; the callbacks
		// check rightBtn first.
		if (pdialog != null && pdialog.isShowing()) {
			pdialog.dismiss();
		}
		pdialog = null;
		leftBtn = null;
		rightBtn = null;
		contentEdit = null;
		activity = null;
	}

	private void SaveUserInfo(String content, String password) {
		// If parsing yields null, nothing is shown. A missing sessionId shows the recovery-failed
		// toast and skips the file write and all navigation.
		UserData data = JsonUtils.createJsonBean(content, UserData.class);
		if (data != null) {
			if (data.getSessionId() != null) {
				String rootPath = GlobalPar.getRoot() + "userdata.txt";
				// The raw response is written to the file before any role check, so it is cached
				// even when navigation later stops.
				FileCache.putStr(rootPath, content);
				// The role is read from MyApplication's current user data, not from the parsed
				// data. A null user or identity shows the save-failed toast and does not navigate.
				if (MyApplication.getInstance().getUserData().getUser() != null) {
					if (MyApplication.getInstance().getUserData().getUser().getIdentity() != null) {
						// Any identity containing "teacher" marks a teacher. The flag is also
						// stored as "teacherType" for later launches.
						if (MyApplication.getInstance().getUserData().getUser().getIdentity().contains("teacher")) {
							MyApplication.isTeacher = true;
						} else {
							MyApplication.isTeacher = false;
						}
						APPUtil.saveUserDataBoolean(getActivity(), "teacherType", MyApplication.isTeacher);
						// Routing by status: "not_active" goes to the user-info screen with a role
						// from isTeacher and the new password. "in_audit" and "audit_fail" use the
						// teacher role. "actived" goes through getUserInfo. A null or other status
						// leaves the user on this screen.
						if (data.getStatus() != null && data.getStatus().trim().equals("not_active")) {
							if (MyApplication.isTeacher) {
								SwitchActivity(2, "teacher", password);
							} else {
								SwitchActivity(2, "student", password);
							}
						} else if ((data.getStatus() != null && data.getStatus().trim().equals("in_audit"))
								|| (data.getStatus() != null && data.getStatus().trim().equals("audit_fail"))) {
							SwitchActivity(2, "teacher", password);
						} else if (data.getStatus() != null && data.getStatus().trim().equals("actived")) {
							getUserInfo();
						}
					} else {
						MyToastInfo.ShowToast(getActivity(), "用户信息保存失败");
					}
				} else {
					MyToastInfo.ShowToast(getActivity(), "用户信息保存失败");
				}
			} else {
				MyToastInfo.ShowToast(getActivity(), "密码找回失败");
			}
		}
	}

	private void getUserInfo() {
		// A student needs at least one class. The first class's cid, grade, sname and cname are
		// saved before opening the main screen; with no classes there is no navigation. Teachers
		// go straight to the main screen.
		if (!MyApplication.isTeacher) {
			if (MyApplication.getInstance().getUserClass() != null
					&& MyApplication.getInstance().getUserClass().size() > 0) {
				APPUtil.setUserPreferences(getActivity(), "cid",
						MyApplication.getInstance().getUserClass().get(0).getCid());
				APPUtil.setUserIntPreferences(getActivity(), "grade",
						MyApplication.getInstance().getUserClass().get(0).getGrade());
				APPUtil.setUserPreferences(getActivity(), "sname",
						MyApplication.getInstance().getUserClass().get(0).getSname());
				APPUtil.setUserPreferences(getActivity(), "sclass",
						MyApplication.getInstance().getUserClass().get(0).getCname());
				SwitchActivity(1, null, null);
			}
		} else {
			SwitchActivity(1, "teacher", null);
		}
	}

	private void SwitchActivity(int type, String role, String password) {
		// Type 1 opens the main screen and ignores role and password; any other type opens the
		// user-info screen with both.
		if (type == 1) {
			((ForgetPwdAcitivty) getActivity()).toMainActivity();
		} else {
			((ForgetPwdAcitivty) getActivity()).toUserInfoActivity(role, password);
		}
	}
}
