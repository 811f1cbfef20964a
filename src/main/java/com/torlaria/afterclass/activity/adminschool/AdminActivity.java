/*
 * Shows a school administrator's school header, class list and invite entry, and keeps them in
 * step with the server. Each onResume checks the cached user's school id: with one it starts a
 * signed Volley request, and without one it resets the header to a "choose your school" prompt.
 * The response callback saves any returned class list into the shared UserData and its file cache,
 * then hands the parsed result to setData, which fills the header, footer and adapter. A
 * main-thread Handler shows and hides one lazily created, non-cancelable progress dialog around
 * each request.
 */
package com.torlaria.afterclass.activity.adminschool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.adapter.SchoolAdminAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.AdminSchool;
import com.torlaria.afterclass.model.School;
import com.torlaria.afterclass.model.UserData;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyStringUtil;
import com.torlaria.afterclass.util.FileCache;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.CircleImageView;
import com.torlaria.afterclass.view.CustomProgressDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AdminActivity extends Activity implements OnClickListener {
	private CustomProgressDialog pdialog = null;

	private ListView schoolListView = null;
	private RelativeLayout actionbar = null;
	private Button actionBarleftBtn = null;
	private TextView titleText = null;
	private LinearLayout searchLayout = null;
	private LinearLayout inviteLayout = null;//邀请老师
	private Button rightBtn = null;

	private SchoolAdminAdapter adminAdapter = null;
	private View footView = null;

	private School school = null;
	private CircleImageView icon = null;
	private TextView nameText = null;
	private TextView numberText = null;

	/**
	 * Message codes for the handler; the request shows the dialog with SHOW_DIALOG and both
	 * callbacks send DISMISS_DIALOG.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_TIME_OUT = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_admin_layout);
		// initview must run first, since initData sets text, visibility and listeners on the views
		// it looks up.
		initview();
		initData();

	}

	private void initData() {
		titleText.setText("管理");
		titleText.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.GONE);
		rightBtn.setVisibility(View.GONE);
		reSetLeftDrawable(R.drawable.back_bg);
		actionBarleftBtn.setText("");
		actionBarleftBtn.setOnClickListener(this);

		// Built once here and read by setData when it loads the school icon; RGB_565 stores two
		// bytes per pixel instead of four for ARGB_8888.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true).build();
	}

	private void initview() {
		actionbar = ((RelativeLayout) this.findViewById(R.id.activity_admin_school_bar));
		rightBtn = (Button) actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn = (Button) actionbar.findViewById(R.id.action_bar_left_btn);
		titleText = (TextView) actionbar.findViewById(R.id.action_bar_title_text);
		searchLayout = (LinearLayout) actionbar.findViewById(R.id.action_bar_edit_layout);
		schoolListView = (ListView)this.findViewById(R.id.activity_admin_school_listview);

		LinearLayout headView = (LinearLayout)this.findViewById(R.id.activity_admin_school_top);
		icon = (CircleImageView)headView.findViewById(R.id.activity_admin_item_icon);
		nameText = (TextView)headView.findViewById(R.id.activity_admin_item_name);
		numberText = (TextView)headView.findViewById(R.id.activity_admin_item_number);

		inviteLayout = (LinearLayout)this.findViewById(R.id.activity_admin_school_bottom);
		// With a school id and a loaded school the header opens SchoolActivity, otherwise
		// SearchSchoolActivity; school stays null until setData has seen a response that contains
		// a school.
		headView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if(MyApplication.getInstance().getUserData().getUser().getSid() != null
						&& !MyApplication.getInstance().getUserData().getUser().getSid().trim().isEmpty()
						&& school != null) {
					//已定校
					intent.putExtra("sid",MyApplication.getInstance().getUserData().getUser().getSid().trim());
					if (school.getIcon() != null){
						intent.putExtra("icon",school.getIcon());
					}else {
						intent.putExtra("icon", "");
					}
					intent.putExtra("name", school.getSname());
					// Address and phone are joined with no separator, so address "A" and tel "1"
					// give the info extra "A1".
					StringBuffer sb = new StringBuffer();
					if (school.getAddress() != null){
						sb.append(school.getAddress().trim()+"");
					}
					if (school.getTel() != null){
						sb.append(school.getTel().trim() + "");
					}
					intent.putExtra("info", sb.toString());
					intent.setClass(AdminActivity.this, SchoolActivity.class);
				}else {
					intent.setClass(AdminActivity.this, SearchSchoolActivity.class);
				}
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and menu are consumed and do nothing, so the left action bar button is the only way
		// out through myfinish.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void myfinish() {
		schoolListView = null;
		actionbar = null;
		actionBarleftBtn = null;
		titleText = null;
		searchLayout = null;
		rightBtn = null;
		// The reverse slide animation mirrors the in_from_right/out_to_left pair used when screens
		// are opened from here.
		this.finish();
		this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	@Override
	public void onClick(View v) {
		if (v == actionBarleftBtn) {
			myfinish();
		}
	}

	/**
	 * 左侧按钮
	 */
	private void reSetLeftDrawable(int rid){
		// setCompoundDrawables draws nothing for a drawable without bounds, so they are set to its
		// intrinsic minimum size first.
		Drawable leftDrawable = getResources().getDrawable(rid);
		leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
		actionBarleftBtn.setCompoundDrawables(leftDrawable, null, null, null);
	}

	private void GetSchoolJSONByVolley(){
		// Posted before the request is queued, so the dialog is already requested when a fast
		// response posts DISMISS_DIALOG.
		handler.sendEmptyMessage(SHOW_DIALOG);

		Map<String, String> sysParams = new HashMap<String, String>();
		sysParams.put("appKey","YOUR_APP_KEY");
		sysParams.put("v",ConfigInfo.apk_version_v);
		sysParams.put("method",ConfigInfo.findAdminSchoolMethod());
		sysParams.put("uid",MyApplication.getInstance().getUserData().getUser().getUid());
		sysParams.put("sid", MyApplication.getInstance().getUserData().getUser().getSid());
		sysParams.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());

		// The signature covers the parameters gathered so far, leaving out any "password" key, and
		// "sign" itself is added only after signing.
		String sig  = SignUtils.sign(sysParams, Arrays.asList("password"), "YOUR_APP_SECRET");
		sysParams.put("sign",sig);
		System.out.println(ConfigInfo.SERVER_URL);

		// 新建一个请求
		VolleyStringUtil stringRequest = new VolleyStringUtil(ConfigInfo.SERVER_URL, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				System.out.println("response:"+response);
				// An empty response skips setData and only closes the dialog, so the screen keeps
				// whatever it showed before.
				if (response != null && !response.trim().equals("")){
					AdminSchool adminSchool = (AdminSchool)JsonUtils.createJsonBean(response, AdminSchool.class);
					// The class list is saved only when it is non-empty; an empty or missing list
					// leaves the stored UserData and userdata.txt as they were.
					if(adminSchool != null && adminSchool.getClassList()!=null && adminSchool.getClassList().size()>0) {
						UserData mUserData = MyApplication.getInstance().getUserData();
						mUserData.setUserClassList(adminSchool.getClassList());
						String userJson =	JsonUtils.objectTostring14(mUserData);
						String rootUserDataPath = GlobalPar.getRoot() + "userdata.txt";
						FileCache.putStr(rootUserDataPath, userJson);
					}
					// Called even when parsing returned null, in which case setData only hides the
					// list.
					setData(adminSchool);
				}
				handler.sendEmptyMessage(DISMISS_DIALOG);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				System.out.println("sorry,Error");
				// On any Volley error the dialog is closed and no message is shown, and the screen
				// keeps its previous data.
				handler.sendEmptyMessage(DISMISS_DIALOG);
			}
		}, sysParams);

		MyApplication.getInstance().getRequestQueue().add(stringRequest);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages that arrive once the activity is finishing are dropped, so no dialog or
			// toast is shown on a closing window.
			if (AdminActivity.this == null || AdminActivity.this.isFinishing()) return;
			switch (msg.what) {
				case SHOW_DIALOG:
					if (AdminActivity.this == null || AdminActivity.this.isFinishing()) return;
					// The dialog is created once and reused, and is shown only when not already
					// showing, so repeated requests never stack dialogs.
					if (pdialog == null) {
						pdialog = new CustomProgressDialog(AdminActivity.this);
						pdialog.setCanceledOnTouchOutside(false);//点击空白处不使dialog消失
						pdialog.setCancelable(false);//点击返回键不使对话框dismiss掉
					}
					if (pdialog != null && !pdialog.isShowing()) {
						pdialog.show();
					}
					break;
				case DISMISS_DIALOG:
					if (AdminActivity.this == null || AdminActivity.this.isFinishing()) return;
					if (pdialog != null && pdialog.isShowing()) {
						pdialog.dismiss();
					}
					break;
				case INT_GET_INFO_FAILED:
					MyToastInfo.ShowToast(AdminActivity.this, "无法获取数据");
					// The failure and timeout cases show their toast and then queue a dismiss,
					// closing the dialog on the next pass.
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
				case INT_TIME_OUT:
					MyToastInfo.ShowToast(AdminActivity.this, "连接超时!");
					handler.sendEmptyMessage(DISMISS_DIALOG);
					break;
			}
		}
	};

	private DisplayImageOptions options;

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so coming back from CreateClassActivity or InviteTeacherActivity
		// fetches the school again.
		if (MyApplication.getInstance().getUserData().getUser().getSid() != null && !MyApplication.getInstance().getUserData().getUser().getSid().isEmpty()) {
			//已定校
			GetSchoolJSONByVolley();
			inviteLayout.setVisibility(View.VISIBLE);
		}else {//未定较
			inviteLayout.setVisibility(View.GONE);
			icon.setImageResource(R.drawable.unschool_icon);
			nameText.setText("选择您的学校");
			numberText.setText("与您的学校老师建立连接");
			if (adminAdapter != null){
				// Passing nulls empties the list left over from a previously loaded school.
				adminAdapter.changeData(null,null);
			}
		}
	}

	private void setData(final AdminSchool adminSchool){
		// The list is hidden first and shown again only when the response carries a school.
		schoolListView.setVisibility(View.GONE);
		if (adminSchool != null){
			if (adminSchool.getSchool() != null){
				schoolListView.setVisibility(View.VISIBLE);
				school = adminSchool.getSchool();
				nameText.setText(school.getSname());
				if (school.getIcon() != null && !school.getIcon().trim().isEmpty()){
					String iconpath = ConfigInfo.RESOURCE_BASE_URL+school.getIcon().trim();
					ImageLoader.getInstance().displayImage(iconpath,icon,options, null);
				}else {
					icon.setImageResource(R.drawable.school_icon);
				}
				TextView footTextView = null;
				// setData runs after each resume's request, so the footer is inflated and added
				// only on the first pass and its reference reused afterwards.
				if (schoolListView.getFooterViewsCount() == 0){
					footView = LayoutInflater.from(this).inflate(R.layout.activity_admin_footer, null);
					footTextView = (TextView)footView.findViewById(R.id.activity_admin_item_add_text);
					schoolListView.addFooterView(footView);
				}else if (schoolListView.getFooterViewsCount() > 0 && footView != null){
					footTextView = (TextView)footView.findViewById(R.id.activity_admin_item_add_text);
				}
				if (footTextView != null){
					// Exactly one class puts a lock icon on the right of the footer text; zero or
					// two or more classes remove all its compound drawables.
					if(adminSchool.getClassList()!=null && adminSchool.getClassList().size()==1) {
						Drawable drawable = getResources().getDrawable(R.drawable.lock_icon);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						footTextView.setCompoundDrawables(null, null, drawable, null);
					}else {
						Drawable drawable = getResources().getDrawable(R.drawable.content_right_icon);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						footTextView.setCompoundDrawables(null, null, null, null);
					}
				}
				// A new listener replaces the old one on every call, so it reads the class list of
				// the latest response.
				footView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A class can be created only when the school has no classes; with one or
						// more the click shows the one-class-only toast.
						if(school != null && (adminSchool.getClassList()==null || adminSchool.getClassList().size()==0)) {
							//进入创建班级
							Intent intent = new Intent();
							intent.setClass(AdminActivity.this, CreateClassActivity.class);
							intent.putExtra("sid",school.getSid());
							startActivity(intent);
							overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
						}else {
							//只能创建一个班级
							MyToastInfo.ShowToast(AdminActivity.this, "只能创建一个班级");
						}

					}
				});
				inviteLayout.setVisibility(View.VISIBLE);
				inviteLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(AdminActivity.this,InviteTeacherActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
					}
				});
				numberText.setText("教师数量:"+school.getTeacherNumber());

				// The adapter is built on the first response and later refreshed with changeData,
				// so the list keeps the same adapter instance.
				if (adminAdapter == null){
					adminAdapter = new SchoolAdminAdapter(AdminActivity.this, adminSchool.getClassList(),adminSchool.getSchool().getSid());
					schoolListView.setAdapter(adminAdapter);
				}else {
					adminAdapter.changeData(adminSchool.getClassList(),adminSchool.getSchool().getSid());
				}
			}else {
				// A response with no school shows the no-school icon, but the name and count texts
				// keep their earlier values.
				icon.setImageResource(R.drawable.unschool_icon);
			}
		}
	}
}
