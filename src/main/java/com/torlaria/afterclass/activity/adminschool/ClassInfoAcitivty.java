/*
 * Shows one class: a header with name, grade and invite code, and a ViewPager whose page 0 lists
 * groups and whose later pages list members. Data comes only from GetClassInfoJSONByVolley, which
 * runs on every onResume. It lands in setData, which sizes the pager from the member count and
 * rebuilds the adapter only when that page count changes. Group actions open a settings dialog
 * that leads to the member chooser, the rename screen or a confirmed delete; a successful delete
 * fetches the class again. Pages reach shared state through getCid and getInfo, and the progress
 * dialog is driven by handler messages.
 */
package com.torlaria.afterclass.activity.adminschool;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.database.DBHelper;
import com.torlaria.afterclass.adapter.ClassPager;
import com.torlaria.afterclass.adapter.SchoolAdminAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.ClassInfoData;
import com.torlaria.afterclass.model.UserClass;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyBooleanUtil;
import com.torlaria.afterclass.network.VolleyStringUtil;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.CircleImageView;
import com.torlaria.afterclass.view.CustomProgressDialog;
import com.torlaria.afterclass.view.tabIndicator.CirclePageIndicator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 班级详情：第0页为小组，之后为成员（第1页含班级本身和15人，以后每页16人，最后一页可邀请学生）
 */
public class ClassInfoAcitivty extends FragmentActivity implements View.OnClickListener {

	private CustomProgressDialog pdialog = null;
	private Dialog dialog = null;
	private RelativeLayout actionbar = null;
	private Button actionBarleftBtn = null;
	private Button rightBtn = null;//查看学生
	private TextView titleText = null;
	private LinearLayout searchLayout = null;
	private CircleImageView icon = null;
	private TextView nameText = null;
	private TextView infoText = null;
	private TextView editText = null;//编辑班级
	private TextView groupTab = null;
	private TextView userTab = null;
	private ViewPager viewPager = null;
	private CirclePageIndicator indicator = null;
	/**
	 * Null until the first successful fetch. Tab clicks and page-change refreshes check it before
	 * touching the pager.
	 */
	private InfoPager classPager = null;
	/**
	 * Latest class data. getInfo hands it to the pages, and the edit link does nothing while it is
	 * null.
	 */
	private ClassInfoData info = null;
	private DisplayImageOptions options;

	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_info_layout);
		initview();
		initData();
	}

	private void initview() {
		actionbar = (RelativeLayout)findViewById(R.id.activity_class_info_bar);
		rightBtn = (Button)actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn = (Button)actionbar.findViewById(R.id.action_bar_left_btn);
		titleText = (TextView)actionbar.findViewById(R.id.action_bar_title_text);
		searchLayout = (LinearLayout)actionbar.findViewById(R.id.action_bar_edit_layout);
		icon = (CircleImageView)findViewById(R.id.activity_class_info_icon);
		nameText = (TextView)findViewById(R.id.activity_class_info_name);
		infoText = (TextView)findViewById(R.id.activity_class_info_info);
		editText = (TextView)findViewById(R.id.activity_class_info_edit);
		groupTab = (TextView)findViewById(R.id.activity_class_info_tab_group);
		userTab = (TextView)findViewById(R.id.activity_class_info_tab_user);
		viewPager = (ViewPager)findViewById(R.id.activity_class_info_viewpager);
		indicator = (CirclePageIndicator)findViewById(R.id.activity_class_info_indicator);
	}

	private void initData() {
		if (getIntent().getStringExtra("cname") != null) {
			titleText.setText(getIntent().getStringExtra("cname"));
		}
		titleText.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.GONE);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("学生");
		Drawable leftDrawable = getResources().getDrawable(R.drawable.back_bg);
		leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
		actionBarleftBtn.setCompoundDrawables(leftDrawable, null, null, null);
		actionBarleftBtn.setText("");
		actionBarleftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		editText.setOnClickListener(this);
		groupTab.setOnClickListener(this);
		userTab.setOnClickListener(this);
		// Colours the group tab before any data arrives, matching the pager's initial page 0.
		selectTab(0);

		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.school_icon)
		.showImageOnFail(R.drawable.school_icon).cacheInMemory(true)
		.cacheOnDisc(true).considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(true)
		.build();

		// Each page change recolours the tabs and refreshes the newly shown page, so a swiped-to
		// page shows current data.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
				if (classPager != null) {
					classPager.refresh();
				}
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
	}

	@Override
	protected void onResume() {
		// onResume also follows onCreate, so the first load of the screen happens here as well.
		super.onResume();
		// 从小组、成员、邀请、班级编辑界面返回时都要重新获取
		GetClassInfoJSONByVolley();
	}

	/**
	 * Page 0 highlights the group tab and every member page (1 and up) highlights the user tab, so
	 * two tabs cover any page count.
	 */
	private void selectTab(int position) {
		groupTab.setTextColor(position == 0 ? 0xFF57BB76 : 0xFF333333);
		userTab.setTextColor(position > 0 ? 0xFF57BB76 : 0xFF333333);
	}

	/**
	 * Read from the intent on each call; the pages and every request form use it as the class id.
	 */
	public String getCid() {
		return getIntent().getStringExtra("cid");
	}

	public ClassInfoData getInfo() {
		return info;
	}

	@Override
	public void onClick(View v) {
		if (v == actionBarleftBtn) {
			myfinish();
		} else if (v == rightBtn) {
			Intent intent = new Intent();
			intent.setClass(this, LookClassInfoActivity.class);
			intent.putExtra("cid", getCid());
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else if (v == editText) {
			if (info != null) {
				// SchoolAdminAdapter builds the edit intent from the loaded class and the school
				// id passed in with this screen.
				startActivity(SchoolAdminAdapter.editClassIntent(this, info.getClazz(), getIntent().getStringExtra("sid")));
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		} else if (v == groupTab) {
			// Both tabs do nothing before the pager exists. The user tab moves to page 1 only from
			// page 0, so tapping it while on a later member page keeps that page.
			if (classPager != null && viewPager.getCurrentItem() != 0) {
				viewPager.setCurrentItem(0);
			}
		} else if (v == userTab) {
			if (classPager != null && viewPager.getCurrentItem() == 0) {
				viewPager.setCurrentItem(1);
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

	private void myfinish() {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	private void setData(ClassInfoData data) {
		// A response can arrive after the user has left, and view updates are then skipped.
		if (isFinishing()) {
			return;
		}
		// 班级已解散或不存在
		if (data == null || data.getClazz() == null) {
			MyToastInfo.ShowToast(this, "该班级已不存在");
			myfinish();
			return;
		}
		info = data;
		UserClass clazz = data.getClazz();
		titleText.setText(clazz.getCname());
		nameText.setText(clazz.getCname());
		// A missing invite code shows as empty text rather than the word null.
		infoText.setText(GlobalPar.getUserGrade(clazz.getGrade()) + "  班级邀请码：" + (clazz.getInviteCode() != null ? clazz.getInviteCode() : ""));
		// A null or whitespace-only icon path shows the default school icon; otherwise the trimmed
		// path is joined to the resource base URL.
		if (clazz.getIcon() != null && !clazz.getIcon().trim().isEmpty()) {
			ImageLoader.getInstance().displayImage(ConfigInfo.RESOURCE_BASE_URL+clazz.getIcon().trim(), icon, options, null);
		} else {
			icon.setImageResource(R.drawable.school_icon);
		}

		// 成员页数：第1页15人，以后每页16人
		int size = data.getUsers() == null ? 0 : data.getUsers().size();
		// Worked examples: 0 or 15 members give 1+1=2 pages; 16 members give 1+(1+ceil(1/16))=3;
		// 31 members also give 3; 32 members give 1+(1+ceil(17/16))=4.
		int num = 1 + (size <= 15 ? 1 : 1 + (int)Math.ceil((size - 15) / 16.0));
		// With the same page count the pages are kept and only the current one is refreshed, so
		// the user's position is untouched.
		if (classPager != null && classPager.getCount() == num) {
			classPager.refresh();
			return;
		}
		// 页数变化时换新的适配器，旧页面一并移除，新页面按顺序重新生成
		int current = viewPager.getCurrentItem();
		// Fragments of the old adapter are found by the tags ClassPager generates and removed. If
		// they were left in place, a new adapter asking for the same tag could be handed the old
		// fragment.
		if (classPager != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			for (int i = 0; i < classPager.getCount(); i++) {
				Fragment fragment = fm.findFragmentByTag(classPager.makeFragmentName(viewPager.getId(), i));
				if (fragment != null) {
					ft.remove(fragment);
				}
			}
			// commitAllowingStateLoss lets this run even when the response arrives after state was
			// saved. executePendingTransactions applies the removal now, before the new adapter
			// creates its pages.
			ft.commitAllowingStateLoss();
			fm.executePendingTransactions();
		}
		// 所有页面都保留，ClassPager按生成顺序记录的页面标签才与页码一致
		viewPager.setOffscreenPageLimit(num);
		classPager = new InfoPager(num);
		// Called before setAdapter, while ready is still false, so the refresh only marks wait and
		// runs at the first finishUpdate.
		classPager.refresh();
		viewPager.setAdapter(classPager);
		indicator.setViewPager(viewPager);
		// Restores the previous member page, clamped to the new count. For example, from page 3
		// with num now 3 it lands on page 2; from page 0 no call is needed. The move is made
		// without animation.
		if (current > 0) {
			viewPager.setCurrentItem(Math.min(current, num - 1), false);
		}
		// The tabs follow whichever page ended up current.
		selectTab(viewPager.getCurrentItem());
	}

	/**
	 * 小组设置：编辑组员、修改组名、删除小组
	 */
	public void GroupSettingDialog(List<String> uids, final String gname, final String gid, int number) {
		final Dialog groupDialog = new Dialog(this);
		groupDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		groupDialog.setContentView(R.layout.activity_class_info_group_dialog);
		groupDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		((TextView)groupDialog.findViewById(R.id.activity_class_info_group_dialog_title)).setText(gname);
		((TextView)groupDialog.findViewById(R.id.activity_class_info_group_dialog_number)).setText("组员："+number+"人");
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				groupDialog.dismiss();
				Intent intent = new Intent();
				intent.putExtra("cid", getCid());
				intent.putExtra("gid", gid);
				// Editing members clears the local selection table, then opens the chooser with
				// cid and gid so that it works on this group.
				if (v.getId() == R.id.activity_class_info_group_dialog_members) {
					// 选人界面先读本地表，先清掉上次留下的学生
					DBHelper dbHelper = new DBHelper(ClassInfoAcitivty.this);
					dbHelper.dropTable();
					dbHelper.close();
					intent.setClass(ClassInfoAcitivty.this, ClassUserInfoActivity.class);
				} else if (v.getId() == R.id.activity_class_info_group_dialog_rename) {
					intent.putExtra("gname", gname);
					intent.setClass(ClassInfoAcitivty.this, AddEditGroupActivity.class);
				} else {
					// Delete opens a confirmation. Cancel falls through to the return, so for it
					// only the dismissal happens.
					if (v.getId() == R.id.activity_class_info_group_dialog_delete) {
						showDeleteDialog(gid, gname);
					}
					return;
				}
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		};
		groupDialog.findViewById(R.id.activity_class_info_group_dialog_members).setOnClickListener(listener);
		groupDialog.findViewById(R.id.activity_class_info_group_dialog_rename).setOnClickListener(listener);
		groupDialog.findViewById(R.id.activity_class_info_group_dialog_delete).setOnClickListener(listener);
		groupDialog.findViewById(R.id.activity_class_info_group_dialog_cancel).setOnClickListener(listener);
		groupDialog.show();
	}

	private void showDeleteDialog(final String gid, String gname) {
		// One Dialog is reused. Its content view and both listeners are set again on every call,
		// so the captured gid is the group chosen last.
		if (dialog == null) {
			dialog = new Dialog(this);
		}
		dialog.setContentView(R.layout.dialog_offdata_layout);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// The dialog is shown first; its texts and visibilities are then set on the already
		// showing dialog.
		dialog.show();
		((TextView)dialog.findViewById(R.id.dialog_offdata_title)).setText("提示");
		TextView contentText = (TextView)dialog.findViewById(R.id.dialog_offdata_content);
		contentText.setText("您确认要删除小组\"" + gname + "\"吗？");
		contentText.setVisibility(View.VISIBLE);
		((ProgressBar)dialog.findViewById(R.id.activity_offdata_progressbar)).setVisibility(View.INVISIBLE);
		dialog.findViewById(R.id.dialog_offdata_divider_line).setVisibility(View.VISIBLE);
		Button commitBtn = (Button)dialog.findViewById(R.id.dialog_offdata_commit_btn);
		Button cancelBtn = (Button)dialog.findViewById(R.id.dialog_offdata_cancel_btn);
		commitBtn.setVisibility(View.VISIBLE);
		cancelBtn.setVisibility(View.VISIBLE);
		commitBtn.setText("确认");
		cancelBtn.setText("取消");
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		commitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Network state is checked when the user confirms, not when the prompt opens.
				dialog.dismiss();
				if (MyApplication.getInstance().checkNetworkConnection()) {
					RemoveGroupJSONByVolley(gid);
				} else {
					MyToastInfo.ShowToast(ClassInfoAcitivty.this, "请连网后再进行处理");
				}
			}
		});
	}

	/**
	 * Shared base for both requests in this class: app key, version, method, class id and session.
	 * Callers add their own fields and put the sign in last.
	 */
	private Map<String, String> newForm(String method) {
		Map<String, String> form = new HashMap<String, String>();
		form.put("appKey", "YOUR_APP_KEY");
		form.put("v", ConfigInfo.apk_version_v);
		form.put("method", method);
		form.put("cid", getCid());
		form.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
		return form;
	}

	private void GetClassInfoJSONByVolley() {
		// Without a connection only a toast is shown, and the pages keep their last data.
		if (!MyApplication.getInstance().checkNetworkConnection()) {
			MyToastInfo.ShowToast(this, "请连接网络，再请求数据");
			return;
		}
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String, String> form = newForm(ConfigInfo.findClassInfoMethod());
		form.put("uid", MyApplication.getInstance().getUserData().getUser().getUid());
		form.put("sign", SignUtils.sign(form, Arrays.asList("password"), "YOUR_APP_SECRET"));
		VolleyStringUtil jsonRequest = new VolleyStringUtil(ConfigInfo.SERVER_URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// An empty body leaves the screen unchanged; the dialog is hidden in every
						// case.
						if (response != null && !response.trim().equals("")) {
							setData(JsonUtils.createJsonBean(response, ClassInfoData.class));
						}
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}, form);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	private void RemoveGroupJSONByVolley(String gid) {
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String, String> form = newForm(ConfigInfo.removeGroupMethod());
		form.put("gid", gid);
		form.put("sign", SignUtils.sign(form, Arrays.asList("password"), "YOUR_APP_SECRET"));
		VolleyBooleanUtil jsonRequest = new VolleyBooleanUtil(ConfigInfo.SERVER_URL,
				new Response.Listener<Boolean>() {
					@Override
					public void onResponse(Boolean response) {
						handler.sendEmptyMessage(DISMISS_DIALOG);
						// A true response starts a fresh fetch, which reaches setData and
						// refreshes or rebuilds the pages.
						if (response) {
							GetClassInfoJSONByVolley();
						} else {
							MyToastInfo.ShowToast(ClassInfoAcitivty.this, "请求失败，请重试!");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						handler.sendEmptyMessage(DISMISS_DIALOG);
						MyToastInfo.ShowToast(ClassInfoAcitivty.this, "请求失败，请重试!");
					}
				}, form);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * A show request while finishing is dropped, the dialog is built once as non-cancellable, and
	 * hiding acts only on a dialog that is showing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SHOW_DIALOG:
					if (ClassInfoAcitivty.this.isFinishing()) return;
					if (pdialog == null) {
						pdialog = new CustomProgressDialog(ClassInfoAcitivty.this);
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

	/**
	 * ClassPager.update 只能在页面生成之后调用；生成之前的刷新留到 finishUpdate 再执行
	 */
	private class InfoPager extends ClassPager {
		/**
		 * Becomes true after the first finishUpdate, that is, once the ViewPager has created its
		 * pages.
		 */
		private boolean ready = false;
		/**
		 * Set when a refresh is asked for too early, and cleared when the deferred update runs.
		 */
		private boolean wait = false;

		public InfoPager(int num) {
			super(ClassInfoAcitivty.this, getSupportFragmentManager(), num);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			ready = true;
			if (wait) {
				wait = false;
				// finishUpdate runs after every pager update, but a deferred refresh fires only
				// once per early request.
				update(viewPager.getCurrentItem());
			}
		}

		/**
		 * Updates the current page now, or marks the update to run at the next finishUpdate.
		 */
		public void refresh() {
			if (ready) {
				update(viewPager.getCurrentItem());
			} else {
				wait = true;
			}
		}
	}
}
