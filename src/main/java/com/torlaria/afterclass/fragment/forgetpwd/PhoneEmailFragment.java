/*
 * Lets the user choose phone or email, checks the entry against a matching pattern, and sends a
 * signed verification-code request through the shared Volley queue. On success it passes the entry
 * to the hosting activity and asks it to change fragments; otherwise it shows the server's or a
 * network message in the tips view. The `type` field set by the radio group picks the hint, the
 * pattern and the request method. The send button's listener is removed while a request is running
 * and put back by either response path. The handler shows and hides one progress dialog, and only
 * while the activity is alive.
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
import android.widget.LinearLayout;
import android.widget.RadioGroup;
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

public class PhoneEmailFragment extends Fragment implements View.OnClickListener {

	/**
	 * Created lazily by the handler on the first SHOW_DIALOG, reused afterwards, and set to null
	 * in onDestroy.
	 */
	private CustomProgressDialog pdialog = null;

	private RelativeLayout mainLayout = null;

	private Button leftBtn = null;

	private ImageButton imageButton = null;

	private ImageButton rightBtn = null;

	private EditText contentEdit = null;

	private LinearLayout linearLayout = null;

	private TextView tips = null;

	// 1: 手机, 2: 邮箱
	private int type = 1;

	// 邮箱正则
	private String mailReg = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";

	// 手机正则
	private String mobileReg = "^((13[0-9])|(15[^4,\\D])|(18[0-9])|(17[0-9]))\\d{8}$";

	private RadioGroup group = null;

	private Activity activity = null;

	/**
	 * Message codes for `handler`; callers send only `what`, with no payload.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;

	private final int INT_TIME_OUT = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(
				R.layout.activity_forgetpwd_fragement_phoneemail, container,
				false);

		// The handler checks this reference, and onDestroy nulls it, so messages arriving after
		// destruction are ignored.
		activity = getActivity();

		LayoutInflater.from(getActivity());

		initview(view);

		initdata();

		addListener();

		return view;
	}

	private void addListener() {
		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {

						// Lifts the layout while the keyboard covers part of the window.
						int i = mainLayout.getRootView().getHeight()
								- mainLayout.getHeight();

						Rect r = new Rect();

						// `r` receives the visible window area, so `r.bottom - r.top` is the
						// height left uncovered.
						mainLayout.getWindowVisibleDisplayFrame(r);

						// 获取屏幕的高度
						int screenHeight = mainLayout.getRootView()
								.getHeight();
						// 计算键盘的高度
						int heightDifference = screenHeight
								- (r.bottom - r.top);
						// 如果屏幕是有遮挡,说明可能弹出键盘了
						if (heightDifference != 0) {
							// Moves the layout up by one seventh of the covered height. For
							// example, a root height of 1920 and a visible height of 1200 give
							// 720, so translationY becomes -102 (integer division).
							mainLayout
									.setTranslationY(-(heightDifference / 7));
						} else {
							mainLayout.setTranslationY(0);
						}
					}
				});

		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Child 0 and child 1 of `linearLayout` mark the selected option; only one is
				// visible at a time.
				if (checkedId == R.id.activity_forgetpwd_phoneemail_group1) {
					linearLayout.getChildAt(0).setVisibility(View.VISIBLE);
					linearLayout.getChildAt(1).setVisibility(View.INVISIBLE);

					imageButton.setVisibility(View.GONE);
					leftBtn.setVisibility(View.VISIBLE);
					type = 1;

					contentEdit.setHint("请输入手机号码");
					// Clears the field on every switch, so text typed for one mode is never
					// checked against the other mode's pattern.
					contentEdit.setText("");

				} else if (checkedId == R.id.activity_forgetpwd_phoneemail_group2) {
					linearLayout.getChildAt(1).setVisibility(View.VISIBLE);
					linearLayout.getChildAt(0).setVisibility(View.INVISIBLE);

					imageButton.setVisibility(View.VISIBLE);
					leftBtn.setVisibility(View.GONE);
					type = 2;

					contentEdit.setHint("请输入邮箱地址");
					contentEdit.setText("");
				}
			}
		});

		// 针对状态的改变设置改变的tips
		contentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit removes the previous validation or server message.
				tips.setText("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void initdata() {
		// The send button is the only view wired to onClick.
		rightBtn.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		System.out.println("onActivityCreated");
		activity = getActivity();
	}

	private void initview(View view) {
		leftBtn = (Button) view
				.findViewById(R.id.activity_forgetpwd_phoneemail_left_btn);
		rightBtn = (ImageButton) view
				.findViewById(R.id.activity_forgetpwd_phoneemail_right_btn);

		contentEdit = (EditText) view
				.findViewById(R.id.activity_forgetpwd_phoneemail_content);

		group = (RadioGroup) view
				.findViewById(R.id.activity_forgetpwd_phoneemail_group);

		imageButton = (ImageButton) view
				.findViewById(R.id.activity_forgetpwd_phoneemail_left_btn2);

		linearLayout = (LinearLayout) view
				.findViewById(R.id.activity_forgetpwd_phoneemail_line);

		tips = (TextView) view
				.findViewById(R.id.activity_forgetpwd_phoneemail_tips);

		mainLayout = (RelativeLayout) view
				.findViewById(R.id.forget_main_phone_layout);
	}

	@Override
	public void onClick(View v) {
		// Empty input prompts per mode. Non-empty input is matched against the pattern for the
		// current `type` before any request is made.
		if (v == rightBtn) {
			// 获取数据
			String editContent = contentEdit.getText().toString();
			if (editContent != null && !editContent.equals("")) {
				if (type == 1) {
					// 判断手机号码的正确性
					if (Pattern.matches(mobileReg, editContent)) {
						// 发送短信验证码
						rightBtn.setOnClickListener(null);
						// Detaching the listener makes taps ignored until a response or error
						// handler reattaches it, which prevents duplicate sends.
						SendDataJSONByVolley(editContent);
					} else {
						tips.setText("手机号格式不正确");
					}
				} else {
					// 判断邮箱的正确性
					if (Pattern.matches(mailReg, editContent)) {
						// 发送邮箱验证码
						rightBtn.setOnClickListener(null);
						SendDataJSONByVolley(editContent);
					} else {
						tips.setText("邮箱格式不正确");
					}
				}

			} else {
				if (type == 1) {
					tips.setText("请输入手机号");
				} else {
					tips.setText("请输入邮箱");
				}
			}
		}
	}

	/**
	 * 通过Volley工具类发送验证码请求
	 * 
	 */
	private void SendDataJSONByVolley(final String data) {

		// The dialog is requested before the request is queued, and both response paths dismiss
		// it.
		handler.sendEmptyMessage(SHOW_DIALOG);

		Map<String, String> map = new HashMap<String, String>();

		map.put("appKey", "APP_KEY_PLACEHOLDER");

		map.put("v", ConfigInfo.apk_version_v);

		if (type == 1) {
			// Only `type` 1 and 2 set a method; the radio group produces no other value.
			map.put("method", ConfigInfo.sendMobileSmS());
		} else if (type == 2) {
			map.put("method", ConfigInfo.sendEmailSmS());
		}

		// The entered value goes under "mobile" in both modes, including email.
		map.put("mobile", data);

		map.put("type", "back");

		// 生成签名
		String sign = SignUtils.sign(map, Arrays.asList("password"),
				"APP_SECRET_PLACEHOLDER");

		// The signature is computed over the map before "sign" is added, so the signature does not
		// cover itself.
		map.put("sign", sign);

		System.out.println(map);
		
		// 返回前验证数据和解析JSON
		VolleyUtil jsonRequest = new VolleyUtil(ConfigInfo.SERVER_URL,

				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {

							System.out.println("response==" + response);

							// A response without "code" changes nothing on screen, but the finally
							// block still restores the button and the dialog.
							if (response.has("code")) {

								String status = response.getString("code");

								// Any code other than "0" (after trimming) is a failure. Its "msg"
								// is shown only when it is non-blank.
								if (status == null || !status.trim().equals("0")) {

									if (response.has("msg")) {
										String errString = response
												.getString("msg");

										if (errString != null
												&& errString.trim().length() > 0) {

											tips.setText(errString);
										}
									}
								} else if (getActivity() != null) {
									((ForgetPwdAcitivty) getActivity())
											.setName(data);
									((ForgetPwdAcitivty) getActivity())
											.ChangeFragment(2, 1);

								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// Runs after success, failure or a JSONException alike. The null check
							// covers a response that arrives after onDestroy.
							if (rightBtn != null) {
								rightBtn.setOnClickListener(PhoneEmailFragment.this);
							}
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network and server errors share one message and restore the same state
						// as the success path.
						tips.setText("网络或者服务器异常，无法发送请求");
						if (rightBtn != null) {
							rightBtn.setOnClickListener(PhoneEmailFragment.this);
						}
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}, map);

		// Uses a 5000 ms timeout and one retry with multiplier 1.0. Volley adds timeout ×
		// multiplier on retry, so the second try waits 10000 ms, about 15 s in the worst case.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));

		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * Built when the fragment is constructed, so it handles messages on that thread's looper. It
	 * does nothing once `activity` is null or finishing.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (activity != null && !activity.isFinishing()) {
				switch (msg.what) {

				case SHOW_DIALOG:
					if (activity != null && !activity.isFinishing()) {
						// Non-cancelable, so the user cannot hide it while a request is in flight.
						if (pdialog == null) {
							pdialog = new CustomProgressDialog(
									activity);
							pdialog.setCanceledOnTouchOutside(false);
							pdialog.setCancelable(false);
						}
						if (pdialog != null && !pdialog.isShowing()) {
							pdialog.show();
						}
					}
					break;

				case DISMISS_DIALOG:
					if (activity != null && !activity.isFinishing()) {
						if (pdialog != null && pdialog.isShowing()) {
							pdialog.dismiss();
						}
					}
					break;

				case INT_GET_INFO_FAILED:
					MyToastInfo.ShowToast(activity, "无法获取数据");
					// Shows the toast first, then queues a dismiss rather than closing the dialog
					// directly.
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;

				case INT_TIME_OUT:
					MyToastInfo.ShowToast(activity, "连接超时!");

					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;

				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes a still-open dialog so it does not outlive the fragment. Nulling `activity` then
		// makes pending handler messages no-ops.
		if (pdialog != null && pdialog.isShowing()) {
			pdialog.dismiss();
		}
		pdialog = null;

		leftBtn = null;
		imageButton = null;
		rightBtn = null;
		contentEdit = null;
		linearLayout = null;

		group = null;
		activity = null;
	}

}
