/*
 * Hosts the teacher's two assignment lists, "assigned" and "to correct", as
 * PracticeInstanceFragment tabs, with a search fragment, draft publishing and draft deletion.
 * current holds the visible tab index, and every refresh calls update(current) on that fragment.
 * On resume, pending offline corrections in the teacher cache start CommitService, and the
 * to-correct refresh then waits for the UPDATE_ACTION broadcast. getOffLineData asks once per
 * activity instance, or again after a failure, for an incremental offline package. It then drives
 * DownloadManager through download, unzip and merge by chaining its callbacks.
 */
package com.torlaria.afterclass.activity.teacher;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.teacher.practice.CreatePracticeActivity;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.fragment.PracticeInstanceFragment;
import com.torlaria.afterclass.fragment.SearchFragment;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.OffLineData;
import com.torlaria.afterclass.model.Practice;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyBooleanUtil;
import com.torlaria.afterclass.network.VolleyUtil;
import com.torlaria.afterclass.service.CommitService;
import com.torlaria.afterclass.util.APPUtil;
import com.torlaria.afterclass.util.DownloadManager;
import com.torlaria.afterclass.util.FileCache;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.CustomProgressDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 老师作业首页：“已布置”“待批改”两个列表，搜索，布置作业，设置；
 * 草稿作业的发布与删除；有离线批改待提交时先启动 CommitService，收到广播后刷新。
 */
public class TMainActivity extends FragmentActivity implements View.OnClickListener {

	/** 列表点击防抖，所有行和题号共用 **/
	public static long lastClickTime = 0;
	/**
	 * The same string as SMainActivity's, so the same broadcast refreshes either main screen.
	 */
	private static final String UPDATE_ACTION = "com.torlaria.afterclass.updatabrodcast";

	private CustomProgressDialog pdialog = null;
	private Button backBtn = null;
	private Button searchBtn = null;
	private Button createBtn = null;
	private Button settingBtn = null;
	private RadioGroup tabGroup = null;
	private LinearLayout searchBar = null;
	private EditText searchEdit = null;
	private Button searchCommitBtn = null;
	private Button searchCancelBtn = null;
	private View searchLayout = null;
	private SearchFragment searchFragment = null;
	/**
	 * Index 0 is the assigned list and 1 the to-correct list, matching current and the tab mapping
	 * below.
	 */
	private PracticeInstanceFragment[] fragments = new PracticeInstanceFragment[2];
	private int current = 0;// 0 已布置，1 待批改
	private DownloadManager downloadManager = null;
	private boolean isOffLineLoaded = false;// 增量离线包每次进入只取一次

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		// Only the visible tab is refreshed; a hidden tab reloads when it is switched to, because
		// switching calls update.
		@Override
		public void onReceive(Context context, Intent intent) {
			// 离线批改提交结束，刷新当前列表
			fragments[current].update(current);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tmain_layout);
		MyApplication.addAccountActivity(this);
		MyApplication.isTeacher = APPUtil.getUserDataBoolean(this, "teacherType");
		initview();
		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragments are found again by tag instead of being added twice.
		fragments[0] = (PracticeInstanceFragment) fm.findFragmentByTag("tab0");
		fragments[1] = (PracticeInstanceFragment) fm.findFragmentByTag("tab1");
		searchFragment = (SearchFragment) fm.findFragmentByTag("search");
		// Only tab0 is checked; when it is absent, all three fragments are added in one
		// transaction, with tab1 hidden so tab0 shows, matching current = 0.
		if (fragments[0] == null) {
			fragments[0] = PracticeInstanceFragment.getFragmentInstance(0);
			fragments[1] = PracticeInstanceFragment.getFragmentInstance(1);
			searchFragment = new SearchFragment();
			fm.beginTransaction().add(R.id.tmain_fragment_layout, fragments[0], "tab0")
					.add(R.id.tmain_fragment_layout, fragments[1], "tab1").hide(fragments[1])
					.add(R.id.tmain_search_layout, searchFragment, "search").commit();
		}
		registerReceiver(updateReceiver, new IntentFilter(UPDATE_ACTION));
	}

	private void initview() {
		backBtn = (Button) findViewById(R.id.tmain_back_btn);
		searchBtn = (Button) findViewById(R.id.tmain_search_btn);
		createBtn = (Button) findViewById(R.id.tmain_create_btn);
		settingBtn = (Button) findViewById(R.id.tmain_setting_btn);
		tabGroup = (RadioGroup) findViewById(R.id.tmain_tab_group);
		searchBar = (LinearLayout) findViewById(R.id.tmain_searchbar_layout);
		searchEdit = (EditText) findViewById(R.id.tmain_search_edit);
		searchCommitBtn = (Button) findViewById(R.id.tmain_search_commit_btn);
		searchCancelBtn = (Button) findViewById(R.id.tmain_search_cancel_btn);
		searchLayout = findViewById(R.id.tmain_search_layout);
		backBtn.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
		createBtn.setOnClickListener(this);
		settingBtn.setOnClickListener(this);
		searchCommitBtn.setOnClickListener(this);
		searchCancelBtn.setOnClickListener(this);
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than the correction tab maps to index 0.
				int index = checkedId == R.id.tmain_tab_correct ? 1 : 0;
				// Re-checking the visible tab does nothing, so it is not reloaded twice.
				if (index != current) {
					getSupportFragmentManager().beginTransaction().hide(fragments[current])
							.show(fragments[index]).commit();
					current = index;
					fragments[current].update(current);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		dismissDialog();
		// The commit runs only when online. If it starts while tab 1 is showing, no refresh
		// happens until the broadcast; with current = 0 the assigned list reloads now. Offline, or
		// with nothing pending, the visible tab reloads.
		if (MyApplication.getInstance().checkNetworkConnection() && commitOfflineCorrections()) {
			// 先提交离线批改，提交完成的广播再刷新待批改列表；已布置列表（另存一个文件）照常刷新
			if (current == 0) {
				fragments[0].update(0);
			}
		} else {
			fragments[current].update(current);
		}
	}

	/** 待批改列表缓存中有离线批改未提交时启动 CommitService 并返回 true **/
	public boolean commitOfflineCorrections() {
		if (!hasNeedCommit()) {
			return false;
		}
		Intent it = new Intent(this, CommitService.class);
		it.putExtra("resume", true);
		it.putExtra("type", 1);
		startService(it);
		return true;
	}

	/** 待批改列表缓存中是否有离线批改未提交 **/
	private boolean hasNeedCommit() {
		// The path is the teacher root, the uid's hashCode and "practices.txt", the same scheme as
		// the student cache but under a different root.
		String content = FileCache.getFile(GlobalPar.getTeacherRoot()
				+ MyApplication.getInstance().getUserData().getUser().getUid().hashCode()
				+ "practices.txt");
		if (content != null && !content.trim().equals("")) {
			List<Practice> practices = JsonUtils.createJsonToListBean(content, Practice.class);
			for (int i = 0; practices != null && i < practices.size(); i++) {
				// Returns at the first flagged item; a missing, blank or unparsable cache counts
				// as nothing pending.
				if (practices.get(i).getNeedCommit() == 1) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		dismissDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(updateReceiver);
		dismissDialog();
		// Stops an offline download that is still running when the screen is destroyed.
		if (downloadManager != null) {
			downloadManager.cancelDownload();
		}
	}

	/** 打开批改或预览前显示加载框，回到本界面时关闭 **/
	public void showDialog() {
		if (isFinishing()) {
			return;
		}
		if (pdialog == null) {
			pdialog = new CustomProgressDialog(this);
			pdialog.setCanceledOnTouchOutside(false);
			pdialog.setCancelable(false);
		}
		if (!pdialog.isShowing()) {
			pdialog.show();
		}
	}

	private void dismissDialog() {
		if (pdialog != null && pdialog.isShowing()) {
			pdialog.dismiss();
		}
	}

	/** 发布草稿作业 **/
	public void sendPractice(String pid) {
		if (MyApplication.getInstance().checkNetworkConnection()) {
			// Offline, no request is made; only a toast is shown.
			postPractice(ConfigInfo.sendPracticeMethod(), pid, "作业已发布");
		} else {
			MyToastInfo.ShowToast(this, "离线状态下，无法发布作业");
		}
	}

	/** 确认后删除草稿作业 **/
	public void showTipsDialog(final String pid) {
		// A new dialog is built from the shared layout on each call, and pid is captured for the
		// delete button.
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_all);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.show();
		((TextView) dialog.findViewById(R.id.dialog_all_title)).setText("温馨提示");
		((TextView) dialog.findViewById(R.id.dialog_all_message)).setText("确定要删除这份作业吗？");
		Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn = (Button) dialog.findViewById(R.id.dialog_all_positive);
		cancelBtn.setText("取消");
		positiveBtn.setText("删除");
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		positiveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the network check, so it is gone even when deletion is
				// refused offline.
				dialog.dismiss();
				if (MyApplication.getInstance().checkNetworkConnection()) {
					postPractice(ConfigInfo.deletePracticeMethod(), pid, "作业已删除");
				} else {
					MyToastInfo.ShowToast(TMainActivity.this, "离线状态下，无法删除作业");
				}
			}
		});
	}

	private Map<String, String> newParams(String method) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appKey", "YOUR_APP_KEY");
		params.put("v", ConfigInfo.apk_version_v);
		params.put("method", method);
		// Every request from this screen carries the session id.
		params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
		return params;
	}

	/** 发布、删除作业，回复 true 表示成功 **/
	private void postPractice(String method, String pid, final String okMsg) {
		showDialog();
		Map<String, String> params = newParams(method);
		params.put("pid", pid);
		// Signed after pid is added, with no exclusion list, so sign is the last field.
		String sign = SignUtils.sign(params, null, "YOUR_APP_SECRET");
		params.put("sign", sign);
		VolleyBooleanUtil request = new VolleyBooleanUtil(ConfigInfo.SERVER_URL,
				new Response.Listener<Boolean>() {
					@Override
					public void onResponse(Boolean response) {
						dismissDialog();
						// A null Boolean counts as failure, like false.
						if (response != null && response) {
							MyToastInfo.ShowToast(TMainActivity.this, okMsg);
							// After success only the visible tab reloads.
							fragments[current].update(current);
						} else {
							MyToastInfo.ShowToast(TMainActivity.this, "操作失败，请重试");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dismissDialog();
						MyToastInfo.ShowToast(TMainActivity.this, "网络或者服务器异常，请重试");
					}
				}, params);
		// 10 second timeout and a single attempt.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		MyApplication.getInstance().getRequestQueue().add(request);
	}

	/**
	 * 列表联网加载后调用：下载增量离线包（上次下载后的新数据），后台解压并合并到本地，
	 * 供离线批改使用。设置中的“离线数据”为全量包。
	 */
	public void getOffLineData() {
		if (isOffLineLoaded) {
			return;
		}
		// The flag is set before the request, so repeated calls while it is in flight return at
		// once; the error callbacks reset it to allow another try.
		isOffLineLoaded = true;
		Map<String, String> params = newParams(ConfigInfo.getTeacheroffline());
		params.put("check", "true");
		params.put("type", "add");
		params.put("uid", MyApplication.getInstance().getUserData().getUser().getUid());
		String sign = SignUtils.sign(params, null, "YOUR_APP_SECRET");
		params.put("sign", sign);
		VolleyUtil request = new VolleyUtil(ConfigInfo.SERVER_URL,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// A reply without a file name downloads nothing and leaves the flag set,
						// so this instance will not ask again.
						OffLineData bean = JsonUtils.createJsonBean(response.toString(), OffLineData.class);
						if (!isFinishing() && bean != null && bean.getFileName() != null
								&& !bean.getFileName().trim().equals("")) {
							downloadManager = new DownloadManager(TMainActivity.this,
									downloadCallback, bean.getFileName().trim());
							downloadManager.downloadOffData();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						isOffLineLoaded = false;
					}
				}, params);
		// Allows 30 seconds for a single attempt.
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
		MyApplication.getInstance().getRequestQueue().add(request);
	}

	/** 下载、解压、合并依次进行，不打扰用户 **/
	private DownloadManager.DownloadCallback downloadCallback = new DownloadManager.DownloadCallback() {
		@Override
		public void downloadProgress(int progress) {
		}

		@Override
		public void downloadCompleted() {
			if (downloadManager != null) {
				downloadManager.UnFile();
			}
		}

		@Override
		public void UnzipCompleted() {
			if (downloadManager != null) {
				downloadManager.CoverFile();
			}
		}

		@Override
		public void coverFileCompleted() {
			// Dropping the finished manager leaves onDestroy nothing to cancel.
			downloadManager = null;
		}

		@Override
		public void downloadCanceled() {
			downloadManager = null;
		}

		@Override
		public void downloadError() {
			downloadManager = null;
			// Only an error allows a new incremental request; a cancel leaves isOffLineLoaded set.
			isOffLineLoaded = false;
		}

		@Override
		public void startCoverFile() {
		}

		@Override
		public void startDownload() {
		}

		@Override
		public void startUnzip() {
		}
	};

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		} else if (v == createBtn) {
			startActivity(new Intent(this, CreatePracticeActivity.class));
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else if (v == settingBtn) {
			startActivity(new Intent(this, TSettingActivity.class));
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else if (v == searchBtn) {
			searchBar.setVisibility(searchBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (v == searchCommitBtn) {
			// 输入 yyyy-MM-dd 按日期查找，否则按作业名称查找
			String key = searchEdit.getText().toString().trim();
			if (key.equals("")) {
				MyToastInfo.ShowToast(this, "请输入作业名称或日期");
			} else {
				searchLayout.setVisibility(View.VISIBLE);
				// Only the shape is checked, so a digit string such as "9999-99-99" is still sent
				// as a date.
				if (key.matches("\\d{4}-\\d{2}-\\d{2}")) {
					searchFragment.updata(null, key);
				} else {
					searchFragment.updata(key, null);
				}
			}
		} else if (v == searchCancelBtn) {
			searchEdit.setText("");
			searchFragment.clear();
			searchLayout.setVisibility(View.GONE);
			searchBar.setVisibility(View.GONE);
		}
	}
}
