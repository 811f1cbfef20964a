/*
 * Lists every student of one class, fetched with an empty gid and refreshed on each onResume,
 * including the first one. The response is parsed into a User list and passed to setData. setData
 * switches between the list and the empty message and feeds a ClassUserInfoAdapter that is built
 * once and updated afterwards. Back and the left button both close with a slide animation, and the
 * progress dialog is shown and hidden through handler messages.
 */
package com.torlaria.afterclass.activity.adminschool;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.adapter.ClassUserInfoAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.User;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyStringUtil;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.CustomProgressDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 班级学生列表，点击学生进入资料编辑
 */
public class LookClassInfoActivity extends Activity implements View.OnClickListener {

	private CustomProgressDialog pdialog = null;
	private RelativeLayout actionbar = null;
	private Button actionBarleftBtn = null;
	private Button rightBtn = null;
	private TextView titleText = null;
	private LinearLayout searchLayout = null;
	private ListView userListView = null;
	private TextView emptyTextView = null;
	private ClassUserInfoAdapter infoAdapter = null;

	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_look_class_info_layout);
		actionbar = (RelativeLayout)findViewById(R.id.activity_look_class_info_bar);
		rightBtn = (Button)actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn = (Button)actionbar.findViewById(R.id.action_bar_left_btn);
		titleText = (TextView)actionbar.findViewById(R.id.action_bar_title_text);
		searchLayout = (LinearLayout)actionbar.findViewById(R.id.action_bar_edit_layout);
		userListView = (ListView)findViewById(R.id.activity_look_class_info_listview);
		emptyTextView = (TextView)findViewById(R.id.activity_look_class_info_empty);

		titleText.setText("班级学生");
		titleText.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.GONE);
		// The right button is hidden, so back is the only action bar control here.
		rightBtn.setVisibility(View.GONE);
		Drawable leftDrawable = getResources().getDrawable(R.drawable.back_bg);
		leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
		actionBarleftBtn.setCompoundDrawables(leftDrawable, null, null, null);
		actionBarleftBtn.setText("");
		actionBarleftBtn.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 学生资料修改或移出班级后返回时重新获取
		GetStudentsJSONByVolley();
	}

	@Override
	public void onClick(View v) {
		if (v == actionBarleftBtn) {
			myfinish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void myfinish() {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	private void setData(List<User> users) {
		// Updates are skipped once the screen is closing, because the response can arrive late.
		if (isFinishing()) {
			return;
		}
		// Null and empty lists are treated alike: the empty text shows and the list hides.
		if (users != null && users.size() > 0) {
			emptyTextView.setVisibility(View.GONE);
			userListView.setVisibility(View.VISIBLE);
		} else {
			emptyTextView.setVisibility(View.VISIBLE);
			userListView.setVisibility(View.GONE);
		}
		// The adapter is created on the first result and reused afterwards. The class id from the
		// intent is passed along with the list each time.
		if (infoAdapter == null) {
			infoAdapter = new ClassUserInfoAdapter(this, users, 2, null, getIntent().getStringExtra("cid"));
			userListView.setAdapter(infoAdapter);
		} else {
			infoAdapter.changeData(users, 2, null, getIntent().getStringExtra("cid"));
		}
	}

	/**
	 * 班级全部学生（不指定小组）
	 */
	private void GetStudentsJSONByVolley() {
		// When offline, a toast is shown and the previous list stays.
		if (!MyApplication.getInstance().checkNetworkConnection()) {
			MyToastInfo.ShowToast(this, "请连接网络，再请求数据");
			return;
		}
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String, String> form = new HashMap<String, String>();
		form.put("appKey", "YOUR_APP_KEY");
		form.put("v", ConfigInfo.apk_version_v);
		form.put("method", ConfigInfo.findGroupUserMethod());
		form.put("uid", MyApplication.getInstance().getUserData().getUser().getUid());
		form.put("cid", getIntent().getStringExtra("cid"));
		// An empty gid asks for the whole class instead of a single group.
		form.put("gid", "");
		form.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
		// The sign is computed over the form filled so far, so it goes in after every other field.
		String sign = SignUtils.sign(form, Arrays.asList("password"), "YOUR_APP_SECRET");
		form.put("sign", sign);
		VolleyStringUtil jsonRequest = new VolleyStringUtil(ConfigInfo.SERVER_URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// A blank body skips setData, so the previous list and empty state remain;
						// the dialog is hidden either way.
						if (response != null && !response.trim().equals("")) {
							setData(JsonUtils.createJsonToListBean(response, User.class));
						}
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						handler.sendEmptyMessage(DISMISS_DIALOG);
						// The error toast is skipped when the screen is already closing.
						if (!isFinishing()) {
							MyToastInfo.ShowToast(LookClassInfoActivity.this, "获取学生列表失败，请稍后重试");
						}
					}
				}, form);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * Keeps dialog show and hide on the main thread. The dialog is built once as non-cancellable,
	 * and a show request during finishing is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SHOW_DIALOG:
					if (LookClassInfoActivity.this.isFinishing()) return;
					if (pdialog == null) {
						pdialog = new CustomProgressDialog(LookClassInfoActivity.this);
						pdialog.setCanceledOnTouchOutside(false);
						pdialog.setCancelable(false);
					}
					if (!pdialog.isShowing()) {
						pdialog.show();
					}
					break;
				case DISMISS_DIALOG:
					if (pdialog != null && pdialog.isShowing()) {
						pdialog.dismiss();
					}
					break;
			}
		}
	};
}
