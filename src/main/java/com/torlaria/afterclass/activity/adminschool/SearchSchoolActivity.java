/*
 * Lets an admin search a server-side list of schools and open one in SchoolActivity. onCreate
 * binds the views, sets up the action bar and requests the list with an empty name. After that,
 * each edit that leaves non-blank text in the search box sends a new request with that text. Each
 * response is parsed into School objects and passed to setData, which builds the SchoolAdapter
 * once and then only changes its data. Tapping a row copies that school's sid, icon, name and a
 * combined address-and-phone string into an Intent, starts SchoolActivity and closes this screen
 * through myfinish.
 */
package com.torlaria.afterclass.activity.adminschool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.adapter.SchoolAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.School;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyStringUtil;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.CustomProgressDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 管理员加入学校界面
 */
public class SearchSchoolActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Built on the first SHOW_DIALOG message and reused for later show and dismiss messages.
	 */
	private CustomProgressDialog pdialog = null;
	private ListView schoolListView = null;
	private RelativeLayout actionbar = null;
	private Button actionBarleftBtn = null;
	private TextView titleText = null;
	private LinearLayout searchLayout = null;
	private Button rightBtn = null;
	private EditText editText = null;
	private SchoolAdapter schoolAdapter = null;
	private ImageButton deleteBtn = null;

	/**
	 * Codes matched against Message.what in handler; each case needs a distinct value or the
	 * switch would not compile.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_TIME_OUT = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_layout);
		// Order matters: initview must fill the view fields before initData and addListener
		// dereference them.
		initview();
		initData();
		addListener();
	}

	/**
	 * 添加输入框监听和listview点击监听
	 */
	private void addListener() {
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Blank or whitespace-only text sends no request, so clearing the box keeps the
				// last results; deleteBtn is what reloads the full list.
				String content = editText.getText().toString();
				if (content != null && content.trim().length() > 0) {
					// Every edit that leaves non-blank text fires its own request, and each
					// response is applied in arrival order through setData.
					SearchSchoolByVolley(content);
				}
			}
		});
		schoolListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A row opens only if the adapter exists and returns a school for this position.
				if (parent.getAdapter() != null
						&& ((SchoolAdapter) parent.getAdapter())
								.getSchool(position) != null) {
					Intent intent = new Intent();
					intent.setClass(SearchSchoolActivity.this, SchoolActivity.class);
					intent.putExtra("sid",
							((SchoolAdapter) parent.getAdapter())
									.getSchool(position).getSid());
					if (((SchoolAdapter) parent.getAdapter()).getSchool(
							position).getIcon() != null) {
						intent.putExtra("icon",
								((SchoolAdapter) parent.getAdapter()).getSchool(
										position).getIcon());
					} else {
						// An empty string is stored when the school has no icon, so the Intent
						// always carries an "icon" extra.
						intent.putExtra("icon", "");
					}
					intent.putExtra(
							"name",
							((SchoolAdapter) parent.getAdapter())
									.getSchool(position).getSname());
					// 拼接地址和电话
					StringBuffer sb = new StringBuffer();
					// Address and phone are trimmed and joined with no separator, so " Main St "
					// and "123" become "Main St123"; a null part is skipped and two nulls give "".
					if (((SchoolAdapter) parent.getAdapter()).getSchool(
							position).getAddress() != null) {
						sb.append(""
								+ ((SchoolAdapter) parent.getAdapter())
										.getSchool(position).getAddress()
										.trim());
					}
					if (((SchoolAdapter) parent.getAdapter()).getSchool(
							position).getTel() != null) {
						sb.append(""
								+ ((SchoolAdapter) parent.getAdapter())
										.getSchool(position).getTel().trim());
					}
					intent.putExtra("info", sb.toString());
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
					// The list is finished right after SchoolActivity starts, so it is not kept on
					// the back stack beneath it.
					myfinish();
				}
			}
		});
	}

	/** 初始化数据。**/
	private void initData() {
		titleText.setText("加入学校");
		titleText.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.GONE);
		rightBtn.setVisibility(View.GONE);
		// The back icon replaces the button text, which is cleared on the next line.
		reSetLeftDrawable(R.drawable.back_bg);
		actionBarleftBtn.setText("");
		actionBarleftBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		// The first load uses an empty sname, the same request onClick sends to restore the list
		// when the box is blank.
		SearchSchoolByVolley("");
	}

	/** 初始化控件。 **/
	private void initview() {
		actionbar = (RelativeLayout) this
				.findViewById(R.id.activity_admin_search_school_bar);
		rightBtn = (Button) actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn = (Button) actionbar
				.findViewById(R.id.action_bar_left_btn);
		titleText = (TextView) actionbar
				.findViewById(R.id.action_bar_title_text);
		searchLayout = (LinearLayout) actionbar
				.findViewById(R.id.action_bar_edit_layout);
		schoolListView = (ListView) this
				.findViewById(R.id.activity_admin_search_school_listview);
		deleteBtn = (ImageButton) this
				.findViewById(R.id.activity_admin_search_school_delete_btn);
		editText = (EditText) this
				.findViewById(R.id.activity_admin_search_school_edit_text);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Menu are consumed here, so the left action-bar button is the only way to leave
		// this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * After these fields are nulled, setData's null check on schoolListView makes a Volley
	 * response that arrives late return without doing anything.
	 */
	private void myfinish() {
		schoolListView = null;
		actionbar = null;
		actionBarleftBtn = null;
		titleText = null;
		searchLayout = null;
		rightBtn = null;
		editText = null;
		deleteBtn = null;
		finish();
		// Called after finish so that the reverse slide plays when this screen closes.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	@Override
	public void onClick(View v) {
		if (v == actionBarleftBtn) {// 返回
			myfinish();
		} else if (v == deleteBtn) {// 搜索内容为空时重新获取全部学校
			String content = editText.getText().toString();
			// If the box still holds text, this click sends no request.
			if (content == null || content.trim().length() <= 0) {
				SearchSchoolByVolley("");
			}
		}
	}

	/**
	 * 设置左侧按钮图片及其大小
	 * 
	 * @param rid
	 */
	private void reSetLeftDrawable(int rid) {
		Drawable leftDrawable = getResources().getDrawable(rid);
		// setCompoundDrawables uses the drawable's own bounds, so they are set to its minimum size
		// first; without bounds the icon would not show.
		leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(),
				leftDrawable.getMinimumHeight());
		actionBarleftBtn.setCompoundDrawables(leftDrawable, null, null, null);
	}

	/**
	 * 从服务器获取相关学校列表信息、volley实现数据请求。
	 * 
	 * @param name
	 */
	private void SearchSchoolByVolley(String name) {
		// With no connection, no request is sent and a toast asks the user to connect before
		// searching.
		if (MyApplication.getInstance().checkNetworkConnection()) {

			Map<String, String> form = new HashMap<String, String>();
			form.put("appKey", "YOUR_APP_KEY");
			form.put("v", ConfigInfo.apk_version_v);
			form.put("method", ConfigInfo.searchSchoolMethod());

			// The text is sent exactly as typed; the watcher trims it only to test for blank
			// input.
			form.put("sname", name);

			form.put("sessionId", MyApplication.getInstance().getUserData()
					.getSessionId());
			// The signature covers every parameter put so far, and "sign" is added after it is
			// computed; a parameter added after this call would not be part of the signature.
			String sign = SignUtils.sign(form, Arrays.asList("password"),
					"YOUR_APP_SECRET");
			form.put("sign", sign);
			System.out.println(ConfigInfo.SERVER_URL);

			VolleyStringUtil jsonRequest = new VolleyStringUtil(
					ConfigInfo.SERVER_URL, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// A blank body is ignored, and a null parse result leaves the current
							// list on screen.
							if (response != null
									&& !response.trim().equals("")) {
								List<School> schoolList = JsonUtils
										.createJsonToListBean(
												response.toString(),
												School.class);
								if (schoolList != null) {
									setData(schoolList);
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

						}
					}, form);
			MyApplication.getInstance().getRequestQueue().add(jsonRequest);

		} else {
			MyToastInfo.ShowToast(this, "请链接wifi,再搜索学校");
		}

	}

	/**
	 * SHOW_DIALOG creates a non-cancelable progress dialog once and shows it. DISMISS_DIALOG hides
	 * it. The failure and timeout codes show a toast and then post DISMISS_DIALOG, so the dialog
	 * closes on a later pass.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message paramMessage) {
			// No dialog or toast is handled once the activity is finishing.
			if (SearchSchoolActivity.this == null
					|| SearchSchoolActivity.this.isFinishing()) {
				return;
			}
			switch (paramMessage.what) {
			case SHOW_DIALOG:
				if (SearchSchoolActivity.this == null
						|| SearchSchoolActivity.this.isFinishing()) {
					return;
				}
				if (pdialog == null) {
					pdialog = new CustomProgressDialog(
							SearchSchoolActivity.this);
					pdialog.setCanceledOnTouchOutside(false);
					pdialog.setCancelable(false);
				}
				if (pdialog != null && !pdialog.isShowing()) {
					pdialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (SearchSchoolActivity.this == null
						|| SearchSchoolActivity.this.isFinishing()) {
					return;
				}
				if (pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
				break;
			case INT_GET_INFO_FAILED:
				MyToastInfo.ShowToast(SearchSchoolActivity.this, "无法获取数据");
				handler.sendEmptyMessage(DISMISS_DIALOG);

				break;
			case INT_TIME_OUT:
				MyToastInfo.ShowToast(SearchSchoolActivity.this, "连接超时！");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 为listview设置数据
	 * 
	 * @param schoolList
	 */
	private void setData(List<School> schoolList) {
		if (schoolListView == null) {
			return;
		}
		// The first result creates the adapter and attaches it; later results reuse it, so the
		// ListView is not given a new adapter.
		if (schoolAdapter == null) {
			schoolAdapter = new SchoolAdapter(this, schoolList);
			schoolListView.setAdapter(schoolAdapter);
		} else {
			schoolAdapter.changeData(schoolList);
		}
	}

}
