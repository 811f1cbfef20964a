/*
 * Checks the chosen role and phone number, then asks the server to send a registration code. On
 * success it stores the phone and role on RegisterActivity and moves on. While a request is in
 * flight the button's listener is removed, and both callbacks restore it as long as the fragment
 * is still attached.
 */
package com.torlaria.afterclass.fragment.register;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.register.RegisterActivity;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyUtil;
import com.torlaria.afterclass.view.CustomProgressDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 注册第一步：选择身份（学生/老师），填写手机号并获取注册验证码
 */
public class PhoneFragment extends Fragment implements View.OnClickListener {

	private CustomProgressDialog pdialog = null;
	private RadioGroup roleGroup = null;// 身份选择
	private EditText contentEdit = null;// 手机号输入框
	private TextView tips = null;// 文字提示信息
	private Button rightBtn = null;// 获取验证码按钮

	// 手机正则
	private String mobileReg = "^((13[0-9])|(15[^4,\\D])|(18[0-9])|(17[0-9]))\\d{8}$";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_register_fragment_phone,
				container, false);
		roleGroup = (RadioGroup) view.findViewById(R.id.activity_register_phone_role_group);
		contentEdit = (EditText) view.findViewById(R.id.activity_register_phone_content);
		tips = (TextView) view.findViewById(R.id.activity_register_phone_tips);
		rightBtn = (Button) view.findViewById(R.id.activity_register_phone_right_btn);
		rightBtn.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v == rightBtn) {
			String mobile = contentEdit.getText().toString().trim();
			// getCheckedRadioButtonId gives -1 when no role is selected; this is checked before
			// the number, so the role message wins when both are missing.
			int checkedId = roleGroup.getCheckedRadioButtonId();
			if (checkedId == -1) {
				tips.setText("请选择您的身份");
			} else if (mobile.equals("")) {
				tips.setText("请输入手机号");
			} else if (!Pattern.matches(mobileReg, mobile)) {
				tips.setText("手机号格式不正确");
			} else {
				String role = checkedId == R.id.activity_register_phone_student ? "student" : "teacher";
				// 请求结束前不响应重复点击
				rightBtn.setOnClickListener(null);
				SendDataJSONByVolley(mobile, role);
			}
		}
	}

	/**
	 * 发送注册验证码，成功后进入验证码界面
	 */
	private void SendDataJSONByVolley(final String mobile, final String role) {
		// The dialog is created once and then reused; the user cannot dismiss it, so only the two
		// callbacks close it.
		if (pdialog == null) {
			pdialog = new CustomProgressDialog(getActivity());
			pdialog.setCanceledOnTouchOutside(false);
			pdialog.setCancelable(false);
		}
		pdialog.show();
		Map<String, String> map = new HashMap<String, String>();
		map.put("appKey", "YOUR_APP_KEY");
		map.put("v", ConfigInfo.apk_version_v);
		map.put("method", ConfigInfo.sendMobileSmS());
		map.put("mobile", mobile);
		map.put("type", "register");
		// Signing happens after the other five parameters are in the map, and sign is added last.
		String sign = SignUtils.sign(map, Arrays.asList("password"), "YOUR_APP_SECRET");
		map.put("sign", sign);
		VolleyUtil jsonRequest = new VolleyUtil(ConfigInfo.SERVER_URL,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// A response that arrives after the fragment has left its activity is
						// dropped, and the dialog and button are left untouched.
						if (getActivity() == null) {
							return;
						}
						pdialog.dismiss();
						rightBtn.setOnClickListener(PhoneFragment.this);
						// Success means the trimmed code equals "0"; otherwise the server's msg is
						// shown if it is non-blank, and a retry prompt if not.
						if (response.optString("code").trim().equals("0")) {
							tips.setText("");
							RegisterActivity activity = (RegisterActivity) getActivity();
							activity.setPhone(mobile);
							activity.setRole(role);
							activity.ChangeFragment(2, 1);
						} else if (response.optString("msg").trim().length() > 0) {
							tips.setText(response.optString("msg"));
						} else {
							tips.setText("验证码发送失败，请重试");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (getActivity() == null) {
							return;
						}
						pdialog.dismiss();
						tips.setText("网络或者服务器异常，无法发送请求");
						rightBtn.setOnClickListener(PhoneFragment.this);
					}
				}, map);
		// The first attempt waits 5000 ms and one retry is allowed; Volley adds the timeout times
		// the multiplier, so the retry waits 10000 ms before the error callback runs.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
}
