/*
 * Runs the verification-code step of password recovery, checking a six-digit code for the account
 * name held by ForgetPwdAcitivty. The name decides both the hint text and the server method: if it
 * matches mobileReg the SMS check is used, otherwise the email check. onClick validates the input,
 * disables the submit button and calls NotifyCodeJSONByVolley, which posts a signed form through
 * the app-wide Volley queue. The response callbacks re-enable the button, post dialog messages to
 * the handler and either ask the activity to switch fragments or show the server message in tips.
 * setTime and finishTime let the host swap the back button for a countdown label.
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
import android.widget.Button;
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
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyUtil;
import com.torlaria.afterclass.view.CustomProgressDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

//通过绑定的邮箱或者手机找回密码
public class CodePwdFragment extends Fragment implements View.OnClickListener {
	/**
	 * Created lazily by the SHOW_DIALOG branch, reused on later requests, and dismissed and
	 * dropped in onDestroy.
	 */
	private CustomProgressDialog pdialog = null;
	private RelativeLayout mainLayout = null;
	private ImageButton leftBtn = null;
	private ImageButton rightBtn = null;
	private Button leftTextBtn = null;
	private EditText contentEdit = null;
	/**
	 * Eleven digits: one of the listed two-digit prefixes followed by eight digits. The class
	 * "15[^4,\\D]" accepts 15 followed by any digit except 4, so 154 numbers do not match and are
	 * treated as email.
	 */
	private final String mobileReg = "^((13[0-9])|(15[^4,\\D])|(18[0-9])|(17[0-9]))\\d{8}$";
	/**
	 * Exactly six ASCII digits; "12345" and "12345a" both fail.
	 */
	private final String codeReg = "^[0-9]{6}$";
	private Activity activity = null;
	private TextView tips = null;
	/**
	 * Values for msg.what; the two failure codes show a toast and then queue DISMISS_DIALOG.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_TIME_OUT = 4;

	/**
	 * Dialog changes run as messages on the looper of the thread that built the fragment. Every
	 * message is dropped once onDestroy has nulled activity or the activity is finishing, so a
	 * late callback cannot show a dialog on a dead window.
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
				// The dismiss is queued rather than done inline, so it passes through the same
				// activity and dialog checks.
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			case INT_TIME_OUT:
				MyToastInfo.ShowToast(activity, "连接超时！");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;

			default:
				break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_forgetpwd_fragement_code, container, false);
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
				// heightDifference is the root height minus the visible frame height, and the
				// layout moves up by a seventh of it. For example, 840 px hidden gives a
				// translation of -120; a difference of 0 restores the layout.
				int i = mainLayout.getRootView().getHeight() - mainLayout.getHeight();
				// r will be populated with the coordinates of your view that
				// area still visible.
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
		// Any edit clears tips, so an old error or server message goes away as soon as the user
		// types.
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

	private void initview(View view) {
		leftBtn = (ImageButton) view.findViewById(R.id.activity_forgetpwd_code_left_btn);
		rightBtn = (ImageButton) view.findViewById(R.id.activity_forgetpwd_code_right_btn);
		contentEdit = (EditText) view.findViewById(R.id.activity_forgetpwd_code_content);
		mainLayout = (RelativeLayout) view.findViewById(R.id.forget_main_code_layout);
		leftTextBtn = (Button) view.findViewById(R.id.activity_forgetpwd_code_left_text);
		tips = (TextView) view.findViewById(R.id.activity_forgetpwd_code_tips);
		// If the activity's name is null, tips keeps its layout text.
		if (getActivity() != null && !getActivity().isFinishing() && ((ForgetPwdAcitivty) getActivity()).getName() != null) {
			if (Pattern.matches(mobileReg, ((ForgetPwdAcitivty) getActivity()).getName())) {
				tips.setText("验证消息将在几分钟内发送至您的手机");
			} else {
				tips.setText("验证消息将在几分钟内发送至您的邮箱");
			}
		}
		rightBtn.setOnClickListener(this);
		leftBtn.setOnClickListener(this);
		tips.setVisibility(View.VISIBLE);

	}

	@Override
	public void onClick(View v) {
		// An empty field and a malformed code show the same six-digit prompt; only a match sends a
		// request.
		if (v == rightBtn) {
			String editContent = contentEdit.getText().toString();
			if (editContent == null || editContent.equals("")) {
				tips.setText("请输入6位验证码");
			} else {
				if (Pattern.matches(codeReg, editContent)) {
					// Removing the listener blocks duplicate submits until a response or error
					// callback restores it.
					rightBtn.setOnClickListener(null);
					NotifyCodeJSONByVolley(editContent);
				} else {
					tips.setText("请输入6位验证码");
				}
			}

		} else if (v == leftBtn) {
			((ForgetPwdAcitivty) getActivity()).ChangeFragment(1, 2);
		}
	}

	private void NotifyCodeJSONByVolley(String code) {
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String, String> form = new HashMap<String, String>();
		form.put("appKey", "YOUR_APP_KEY");
		form.put("v", ConfigInfo.apk_version_v);
		// Precondition: getName must be non-null here, because Pattern.matches throws on null
		// input.
		if (Pattern.matches(mobileReg, ((ForgetPwdAcitivty) getActivity()).getName())) {
			form.put("method", ConfigInfo.checkSmSCode());
		} else {
			form.put("method", ConfigInfo.checkEmailCode());
		}
		form.put("code", code);
		form.put("mobile", ((ForgetPwdAcitivty) getActivity()).getName());
		// The signature is computed from the fields already in form, so "sign" is put last and is
		// not part of its own input.
		String sign = SignUtils.sign(form, Arrays.asList("password"), "YOUR_APP_SECRET");
		form.put("sign", sign);
		VolleyUtil jsonRequest = new VolleyUtil(ConfigInfo.SERVER_URL, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				System.out.println("response==" + response);
				handler.sendEmptyMessage(DISMISS_DIALOG);
				// The listener is restored before parsing, so a response without "code" still
				// re-enables the button.
				if (rightBtn != null)
					rightBtn.setOnClickListener(CodePwdFragment.this);
				if (response != null && response.has("code")) {
					try {
						String code = response.getString("code");
						// Only "0" (after trimming) counts as success. Any other code shows the
						// server's msg if it is non-blank; otherwise tips stays unchanged.
						if (code != null && code.trim().equals("0")) {
							if (getActivity() != null)
								((ForgetPwdAcitivty) getActivity()).ChangeFragment(3, 1);
						} else {
							if (response.has("msg")) {
								String msg = response.getString("msg");
								if (msg != null && msg.trim().length() > 0) {
									tips.setText(msg);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						if (rightBtn != null)
							rightBtn.setOnClickListener(CodePwdFragment.this);
					}
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				System.out.println("sorry,Error");
				tips.setText("网络或者服务器异常，无法发送请求");
				if (rightBtn != null)
					rightBtn.setOnClickListener(CodePwdFragment.this);
				handler.sendEmptyMessage(DISMISS_DIALOG);
			}
		}, form);
		// Timeout is 5000 ms with one retry. Volley grows the timeout by timeout times the
		// multiplier, so the retry waits 10000 ms.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulling activity makes the handler ignore any messages still queued. The callbacks check
		// rightBtn before using it.
		if (pdialog != null && pdialog.isShowing()) {
			pdialog.dismiss();
		}
		pdialog = null;
		leftBtn = null;
		rightBtn = null;
		contentEdit = null;
		activity = null;
	}

	/**
	 * Shows the number in place of the back image button, so 45 is shown as "45". While the count
	 * is up, back cannot be pressed; finishTime swaps the two buttons back.
	 */
	public void setTime(long time) {
		leftTextBtn.setVisibility(View.VISIBLE);
		leftBtn.setVisibility(View.GONE);
		leftTextBtn.setText("" + time);
	}

	public void finishTime() {
		leftTextBtn.setVisibility(View.GONE);
		leftBtn.setVisibility(View.VISIBLE);
	}
}
