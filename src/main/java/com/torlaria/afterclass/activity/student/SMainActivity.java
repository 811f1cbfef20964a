/*
 * Shows the student's class assignments grouped by publish day, drawing first from a per-user JSON
 * cache and then from the server. Each resume draws the cache; when online it then either starts
 * CommitService for cached items flagged needCommit or fetches the list through getData. getData
 * rewrites the cache and redraws through setData. The fetch is skipped while a commit is pending,
 * and a broadcast on UPDATE_ACTION triggers the reload afterwards. Pull-to-refresh follows the
 * same choice, and the search bar passes either a date or a name to a SearchFragment.
 */
package com.torlaria.afterclass.activity.student;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.adapter.PracticeAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.fragment.SearchFragment;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.Practice;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyArrayUtil;
import com.torlaria.afterclass.service.CommitService;
import com.torlaria.afterclass.util.APPUtil;
import com.torlaria.afterclass.util.FileCache;
import com.torlaria.afterclass.util.FormatUtil;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.CustomProgressDialog;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;

/**
 * 学生作业首页：本班作业按发布日期分组显示，离线时读取缓存；
 * 有离线作答待提交时先启动 CommitService 提交，收到提交完成的广播后重新加载。
 */
public class SMainActivity extends FragmentActivity implements View.OnClickListener {

	/** 列表点击防抖，行和题号共用 **/
	public static long lastClickTime = 0;
	/**
	 * TMainActivity uses the same action string, so one broadcast reaches whichever main screen
	 * has its receiver registered.
	 */
	private static final String UPDATE_ACTION = "com.torlaria.afterclass.updatabrodcast";

	private CustomProgressDialog pdialog = null;
	private Button backBtn = null;
	private Button searchBtn = null;
	private Button settingBtn = null;
	private TextView titleText = null;
	private LinearLayout searchBar = null;
	private EditText searchEdit = null;
	private Button searchCommitBtn = null;
	private Button searchCancelBtn = null;
	private View searchLayout = null;
	private SearchFragment searchFragment = null;
	private PtrClassicFrameLayout mPtrFrame = null;
	private ListView practiceListView = null;
	private TextView emptyText = null;
	private PracticeAdapter practiceAdapter = null;
	/**
	 * Day groups, newest first; the same list instance is handed to the adapter and refilled in
	 * place by setData.
	 */
	private List<List<Practice>> allPractices = new ArrayList<List<Practice>>();

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 离线作答提交结束，重新加载作业列表
			if (MyApplication.getInstance().checkNetworkConnection()) {
				// Online it reloads from the server; offline it redraws the cache, which may now
				// hold updated flags.
				getData();
			} else {
				setData(readCache());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smain_layout);
		MyApplication.addAccountActivity(this);
		// Static fields do not survive a process restart, so the teacher flag is restored from
		// preferences.
		MyApplication.isTeacher = APPUtil.getUserDataBoolean(this, "teacherType");
		initview();
		// After recreation the fragment manager already holds the tagged fragment, which is reused
		// instead of adding a second one.
		searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag("search");
		if (searchFragment == null) {
			searchFragment = new SearchFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.smain_search_layout, searchFragment, "search").commit();
		}
		// The receiver is registered here and removed in onDestroy, so reloads also run while the
		// screen is stopped in the background.
		registerReceiver(updateReceiver, new IntentFilter(UPDATE_ACTION));
	}

	private void initview() {
		backBtn = (Button) findViewById(R.id.smain_back_btn);
		searchBtn = (Button) findViewById(R.id.smain_search_btn);
		settingBtn = (Button) findViewById(R.id.smain_setting_btn);
		titleText = (TextView) findViewById(R.id.smain_title_text);
		searchBar = (LinearLayout) findViewById(R.id.smain_searchbar_layout);
		searchEdit = (EditText) findViewById(R.id.smain_search_edit);
		searchCommitBtn = (Button) findViewById(R.id.smain_search_commit_btn);
		searchCancelBtn = (Button) findViewById(R.id.smain_search_cancel_btn);
		searchLayout = findViewById(R.id.smain_search_layout);
		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.smain_ptr_frame);
		practiceListView = (ListView) findViewById(R.id.smain_listview);
		emptyText = (TextView) findViewById(R.id.smain_empty_text);
		String sclass = MyApplication.getInstance().getSclass();
		// The title is replaced only when the class name is not blank; otherwise the layout's text
		// stays.
		if (sclass != null && !sclass.trim().equals("")) {
			titleText.setText(sclass);
		}
		backBtn.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
		settingBtn.setOnClickListener(this);
		searchCommitBtn.setOnClickListener(this);
		searchCancelBtn.setOnClickListener(this);
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// A pull starts only when the list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, practiceListView, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				if (MyApplication.getInstance().checkNetworkConnection()) {
					// When a commit was started the refresh animation ends at once, and the
					// broadcast reloads the list later.
					if (commitOfflineWork(readCache())) {
						mPtrFrame.refreshComplete();
					} else {
						getData();
					}
				} else {
					MyToastInfo.ShowToast(SMainActivity.this, "您目前处于离线状态，无法刷新...");
					mPtrFrame.refreshComplete();
				}
			}
		});
		// The refresh fires when the pull is released, and the header stays visible until
		// refreshComplete.
		mPtrFrame.setPullToRefresh(false);
		mPtrFrame.setKeepHeaderWhenRefresh(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Closes the dialog that showDialog opened before an assignment was opened.
		dismissDialog();
		// 先显示缓存（含离线作答的待提交标记）
		List<Practice> practices = readCache();
		setData(practices);
		// Because of short-circuiting, commitOfflineWork runs only when online, and getData runs
		// only when no commit was started.
		if (MyApplication.getInstance().checkNetworkConnection() && !commitOfflineWork(practices)) {
			getData();
		}
	}

	/**
	 * 有离线作答待提交时启动 CommitService 并返回 true；提交完成后由广播重新加载，避免服务器数据覆盖待提交标记
	 */
	private boolean commitOfflineWork(List<Practice> practices) {
		boolean needCommit = false;
		// A null list skips the loop and returns false; flags 0, 1, 0 give true.
		for (int i = 0; practices != null && i < practices.size(); i++) {
			needCommit = needCommit || practices.get(i).getNeedCommit() == 1;
		}
		if (needCommit) {
			Intent it = new Intent(this, CommitService.class);
			it.putExtra("resume", true);
			it.putExtra("type", 1);
			startService(it);
		}
		return needCommit;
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
	}

	/** 打开作业前显示加载框，回到本界面时关闭 **/
	public void showDialog() {
		// Skips attaching a dialog window to an activity that is already finishing.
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

	private String getCachePath() {
		// The path is the student root, then the uid's hashCode, then "practices.txt"; a hash of
		// -42 gives "<root>-42practices.txt", so each account gets its own file.
		return GlobalPar.getStudentRoot()
				+ MyApplication.getInstance().getUserData().getUser().getUid().hashCode()
				+ "practices.txt";
	}

	private List<Practice> readCache() {
		String content = FileCache.getFile(getCachePath());
		// A missing or blank file yields null, which setData shows as an empty list and
		// commitOfflineWork treats as nothing to send.
		if (content != null && !content.trim().equals("")) {
			return JsonUtils.createJsonToListBean(content, Practice.class);
		}
		return null;
	}

	/** 获取本班作业列表，原样缓存供离线使用 **/
	private void getData() {
		// Both callbacks end the pull refresh and close the dialog, whether the fetch came from
		// resume, a broadcast or a pull.
		showDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("appKey", "YOUR_APP_KEY");
		params.put("v", ConfigInfo.apk_version_v);
		params.put("method", ConfigInfo.getAllPracticeMethod());
		params.put("cid", MyApplication.getInstance().getCid());
		params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
		// No exclusion list; the signature is added after every other parameter.
		String sign = SignUtils.sign(params, null, "YOUR_APP_SECRET");
		params.put("sign", sign);
		VolleyArrayUtil jsonRequest = new VolleyArrayUtil(ConfigInfo.SERVER_URL,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						if (isFinishing()) {
							return;
						}
						mPtrFrame.refreshComplete();
						dismissDialog();
						// On a null reply the cache and the list stay as they were.
						if (response != null) {
							// The raw reply replaces the whole cache file, including any local
							// needCommit flags, which is why pending answers are committed before
							// fetching.
							FileCache.putStr(getCachePath(), response.toString());
							setData(JsonUtils.createJsonToListBean(response.toString(), Practice.class));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (isFinishing()) {
							return;
						}
						mPtrFrame.refreshComplete();
						dismissDialog();
						if (error instanceof TimeoutError) {
							MyToastInfo.ShowToast(SMainActivity.this, "连接超时，请重新尝试");
						} else {
							MyToastInfo.ShowToast(SMainActivity.this, "作业获取失败！");
						}
					}
				}, params);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/** 按发布日期分组，日期新的在前 **/
	private void setData(List<Practice> practices) {
		// Keys compare as strings in reverse, so days come newest first when longToShortStr yields
		// a year-first form such as yyyy-MM-dd. Days A, B, A give two groups, and items keep their
		// list order inside each group.
		TreeMap<String, List<Practice>> map = new TreeMap<String, List<Practice>>(
				Collections.<String>reverseOrder());
		if (practices != null) {
			for (Practice item : practices) {
				String day = FormatUtil.longToShortStr(item.getPt());
				if (!map.containsKey(day)) {
					map.put(day, new ArrayList<Practice>());
				}
				map.get(day).add(item);
			}
		}
		allPractices.clear();
		allPractices.addAll(map.values());
		// The empty text also shows when practices is null.
		emptyText.setVisibility(allPractices.size() > 0 ? View.GONE : View.VISIBLE);
		if (practiceAdapter == null) {
			practiceAdapter = new PracticeAdapter(this, allPractices);
			practiceListView.setAdapter(practiceAdapter);
		} else {
			practiceAdapter.changeData(this, allPractices);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		} else if (v == settingBtn) {
			startActivity(new Intent(this, SSettingActivity.class));
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else if (v == searchBtn) {
			// The search button toggles the bar.
			searchBar.setVisibility(searchBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (v == searchCommitBtn) {
			// 输入 yyyy-MM-dd 按日期查找，否则按作业名称查找
			String key = searchEdit.getText().toString().trim();
			if (key.equals("")) {
				MyToastInfo.ShowToast(this, "请输入作业名称或日期");
			} else {
				searchLayout.setVisibility(View.VISIBLE);
				// Only the shape is checked, so "9999-99-99" is also sent as a date.
				if (key.matches("\\d{4}-\\d{2}-\\d{2}")) {
					searchFragment.updata(null, key);
				} else {
					searchFragment.updata(key, null);
				}
			}
		} else if (v == searchCancelBtn) {
			// Cancel clears the text and the results, then hides both the results and the bar.
			searchEdit.setText("");
			searchFragment.clear();
			searchLayout.setVisibility(View.GONE);
			searchBar.setVisibility(View.GONE);
		}
	}
}
