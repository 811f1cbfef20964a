/*
 * Creates a group in a class from a name and a set of picked students, or, when the intent carries
 * gid, only renames that group. Students are picked in ClassUserInfoActivity, which returns a uids
 * JSON string and a count. The picked users themselves are read back from the local DBHelper
 * table, so that table is cleared on entry and again on every exit. Saving builds a signed form
 * and posts it through Volley. The progress dialog is shown and hidden through handler messages,
 * and a true response closes the screen.
 */
package com.torlaria.afterclass.activity.adminschool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.database.DBHelper;
import com.torlaria.afterclass.adapter.GroupUserInfoAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.User;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyBooleanUtil;
import com.torlaria.afterclass.view.CustomProgressDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新建小组（组名+选择组员），带gid时为修改组名
 */
public class AddEditGroupActivity extends Activity implements View.OnClickListener {

	private CustomProgressDialog pdialog = null;
	private RelativeLayout actionbar = null;
	private Button actionBarleftBtn = null;
	private Button rightBtn = null;//保存
	private TextView titleText = null;
	private LinearLayout searchLayout = null;
	private EditText nameEdit = null;
	private TextView selectText = null;//选择组员
	private GridView userGridView = null;
	private GroupUserInfoAdapter userAdapter = null;
	/**
	 * Sent unchanged as the uids field when no students were picked, so a new group can be created
	 * with no members. It is replaced by the JSON string the chooser returns.
	 */
	private String uids = "[]";//选中的组员uid（JSON数组）

	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	/**
	 * Request code for the student chooser. It shares the value 1 with DISMISS_DIALOG, but one is
	 * matched in onActivityResult and the other as a Message.what, so the two never meet.
	 */
	private final int SELECT_USERS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_edit_group_layout);
		actionbar = (RelativeLayout)findViewById(R.id.activity_add_edit_group_bar);
		rightBtn = (Button)actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn = (Button)actionbar.findViewById(R.id.action_bar_left_btn);
		titleText = (TextView)actionbar.findViewById(R.id.action_bar_title_text);
		searchLayout = (LinearLayout)actionbar.findViewById(R.id.action_bar_edit_layout);
		nameEdit = (EditText)findViewById(R.id.activity_add_edit_group_name);
		selectText = (TextView)findViewById(R.id.activity_add_edit_group_select);
		userGridView = (GridView)findViewById(R.id.activity_add_edit_group_gridview);

		titleText.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.GONE);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("保 存");
		Drawable leftDrawable = getResources().getDrawable(R.drawable.back_bg);
		leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
		actionBarleftBtn.setCompoundDrawables(leftDrawable, null, null, null);
		actionBarleftBtn.setText("");
		actionBarleftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		selectText.setOnClickListener(this);
		// Whether gid is present, not its value, selects edit mode. The same check in
		// SaveGroupJSONByVolley picks type=edit, so both checks must stay in step.
		if (getIntent().hasExtra("gid")) {
			// 修改组名，组员在班级详情的"编辑组员"中修改
			titleText.setText("修改组名");
			nameEdit.setText(getIntent().getStringExtra("gname"));
			selectText.setVisibility(View.GONE);
			userGridView.setVisibility(View.GONE);
		} else {
			titleText.setText("新建小组");
		}
		// 选人界面先读本地表，清掉以前留下的学生和选中状态
		dropUsers();
	}

	/**
	 * Clears the local table that the chooser fills and getSelectedUsers reads, and closes the
	 * helper right after.
	 */
	private void dropUsers() {
		DBHelper dbHelper = new DBHelper(this);
		dbHelper.dropTable();
		dbHelper.close();
	}

	@Override
	public void onClick(View v) {
		if (v == actionBarleftBtn) {
			myfinish();
		} else if (v == selectText) {
			Intent intent = new Intent();
			intent.setClass(this, ClassUserInfoActivity.class);
			// The chooser needs the class id to list its students; no gid is passed because a new
			// group has none yet.
			intent.putExtra("cid", getIntent().getStringExtra("cid"));
			startActivityForResult(intent, SELECT_USERS);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else if (v == rightBtn) {
			String name = nameEdit.getText().toString().trim();
			// A name of only whitespace trims to empty and is rejected before the network is
			// checked.
			if (name.isEmpty()) {
				MyToastInfo.ShowToast(this, "请输入小组名称");
			} else if (!MyApplication.getInstance().checkNetworkConnection()) {
				MyToastInfo.ShowToast(this, "请连网后再进行处理");
			} else {
				SaveGroupJSONByVolley(name);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelling the chooser, or returning without data, leaves the previous selection, count
		// label and grid as they were.
		if (requestCode == SELECT_USERS && resultCode == RESULT_OK && data != null) {
			uids = data.getStringExtra("uids");
			// number defaults to 0 when it is absent, so the label then shows zero picked.
			selectText.setText("选择组员（已选" + data.getIntExtra("number", 0) + "人）");
			// 选中的学生保存在本地表中
			DBHelper dbHelper = new DBHelper(this);
			List<User> users = dbHelper.getSelectedUsers();
			dbHelper.close();
			// The adapter is built on the first result only; later results swap its data in place.
			if (userAdapter == null) {
				userAdapter = new GroupUserInfoAdapter(this, users);
				userGridView.setAdapter(userAdapter);
			} else {
				userAdapter.changeData(users, 0, null);
			}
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

	/**
	 * Used both for Back and for a successful save, so the local selection table is emptied before
	 * every exit.
	 */
	private void myfinish() {
		dropUsers();
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	/**
	 * type=new 新建小组（cid, gname, uids），type=edit 修改组名（cid, gid, gname）
	 */
	private void SaveGroupJSONByVolley(String name) {
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String, String> form = new HashMap<String, String>();
		form.put("appKey", "YOUR_APP_KEY");
		form.put("v", ConfigInfo.apk_version_v);
		form.put("method", ConfigInfo.findCreateGroupMethod());
		form.put("cid", getIntent().getStringExtra("cid"));
		form.put("gname", name);
		// Edit mode leaves uids out, so existing members are not sent; new mode sends an empty gid
		// together with the picked uids.
		if (getIntent().hasExtra("gid")) {
			form.put("type", "edit");
			form.put("gid", getIntent().getStringExtra("gid"));
		} else {
			form.put("type", "new");
			form.put("gid", "");
			form.put("uids", uids);
		}
		form.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
		// The sign is computed from the form as filled so far, so every other field must be put in
		// before this line.
		String sign = SignUtils.sign(form, Arrays.asList("password"), "YOUR_APP_SECRET");
		form.put("sign", sign);
		VolleyBooleanUtil jsonRequest = new VolleyBooleanUtil(ConfigInfo.SERVER_URL,
				new Response.Listener<Boolean>() {
					@Override
					public void onResponse(Boolean response) {
						// The dialog is hidden first on both outcomes. Only a true response closes
						// the screen; false keeps the typed name for another try.
						handler.sendEmptyMessage(DISMISS_DIALOG);
						if (response) {
							myfinish();
						} else {
							MyToastInfo.ShowToast(AddEditGroupActivity.this, "请求失败，请重试!");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						handler.sendEmptyMessage(DISMISS_DIALOG);
						MyToastInfo.ShowToast(AddEditGroupActivity.this, "请求失败，请重试!");
					}
				}, form);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * Dialog work goes through this handler, created on the main thread, so clicks and Volley
	 * callbacks both touch the dialog on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SHOW_DIALOG:
					// A show request that arrives while the activity is finishing is dropped, so
					// no dialog opens over a closing screen.
					if (AddEditGroupActivity.this.isFinishing()) return;
					// The dialog is built once and made non-cancellable, so it cannot be dismissed
					// by the user while a request is pending.
					if (pdialog == null) {
						pdialog = new CustomProgressDialog(AddEditGroupActivity.this);
						pdialog.setCanceledOnTouchOutside(false);
						pdialog.setCancelable(false);
					}
					if (!pdialog.isShowing()) {
						pdialog.show();
					}
					break;
				case DISMISS_DIALOG:
					// Hiding acts only on a dialog that exists and is showing, so an extra dismiss
					// message is harmless.
					if (pdialog != null && pdialog.isShowing()) {
						pdialog.dismiss();
					}
					break;
			}
		}
	};
}
