/*
 * Shows one tab of a teacher's practice list with pull-to-refresh. Tab 0 lists practices fetched
 * with the uncorrected-practice method, and tab 1 those fetched with the corrected-practice
 * method. update is the entry point. When online it calls getData, which posts a signed request,
 * saves the raw JSON to a per-user cache file and fills the list. When offline it reads that same
 * cache file. Pull-to-refresh routes back into update, except when the host first commits offline
 * corrections on tab 1. Progress dialog display is serialized through the handler, which drops
 * messages once the cached activity is finishing.
 */
package com.torlaria.afterclass.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.teacher.TMainActivity;
import com.torlaria.afterclass.adapter.TPracticeAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.log.LogDebugger;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.MobileKehouSingleItem;
import com.torlaria.afterclass.model.Practice;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyArrayUtil;
import com.torlaria.afterclass.util.FileCache;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.CustomProgressDialog;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class PracticeInstanceFragment extends Fragment {
	private PtrClassicFrameLayout mPtrFrame;
	
	private CustomProgressDialog pdialog = null;
	private ListView practiceListView = null;
	private TPracticeAdapter practiceAdapter = null;
	private TextView emptyView = null;// 无数据时的显示
	private TextView notifyTextView = null; // 无网络问题旁边的textview
	/**
	 * Tab index that selects the request method, the cache file and the empty-list text. It is
	 * assigned by update, so a pull before any update refreshes tab 0.
	 */
	private int position = 0;
	/**
	 * Cached host, set in onCreateView and again in onActivityCreated. The handler reads this
	 * field instead of calling getActivity.
	 */
	private Activity activity = null;

	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_TIME_OUT = 4;

	public PracticeInstanceFragment() {				
		
	}
	
	/**
	 * Stores the tab index in the arguments under "position".
	 */
	public static PracticeInstanceFragment getFragmentInstance(int i) {
		PracticeInstanceFragment newFragment1 = new PracticeInstanceFragment();
		Bundle bundle1 = new Bundle();
		bundle1.putInt("position", i);
		newFragment1.setArguments(bundle1);
		return newFragment1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.teacher_main_child, container,
				false);
		activity = getActivity();
		LayoutInflater.from(getActivity());
		initview(view);
		addListener();
		return view;
	}
	
	private void addListener() {
		mPtrFrame.setPtrHandler(new PtrHandler() {
			
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, practiceListView, header);
			}
			
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				if (MyApplication.getInstance().checkNetworkConnection()) {
					if (position == 1 && ((TMainActivity) getActivity()).commitOfflineCorrections()) {
						// 先提交离线批改，提交完成的广播再刷新待批改列表
						mPtrFrame.refreshComplete();
					} else {
						update(position);
					}
				} else {
					MyToastInfo.ShowToast(getActivity(), "您目前处于离线状态，无法刷新...");
					mPtrFrame.refreshComplete();
				}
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
		mPtrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.teacher_main_child_fragment_ptr_frame);
		practiceListView = (ListView) view.findViewById(R.id.teacher_main_child_listview);
		emptyView = (TextView) view.findViewById(R.id.teacher_main_child_empty);
		// The notify header is added before any adapter is set, which older platform versions
		// require for addHeaderView.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.notify_layout, null);
		notifyTextView = (TextView) v.findViewById(R.id.notify_textview);
		notifyTextView.setVisibility(View.GONE);
		practiceListView.addHeaderView(v);
		practiceListView.setAdapter(null);
		
		// header's lastUpdateTime
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		// 设置下拉刷新阻尼
		mPtrFrame.setResistance(1.7f);
		// 设置下拉刷新幅度
		mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		// 设置回弹时间
		mPtrFrame.setDurationToClose(200);
		// 设置头部回弹时间
		mPtrFrame.setDurationToCloseHeader(1000);
		// 松手后才刷新
		mPtrFrame.setPullToRefresh(false);
		// 刷新时保持头部
		mPtrFrame.setKeepHeaderWhenRefresh(true);
	}
	
	/**
	 * Picks the empty text for the tab, then shows either the list or the empty view depending on
	 * whether there are practices. Null is treated like an empty list. The adapter is built once
	 * and only refilled afterwards.
	 */
	protected void setData(List<Practice> practices) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		practiceListView.setVisibility(View.VISIBLE);
		if (position == 0) {
			emptyView.setText("没有布置的作业");
		} else if (position == 1) {
			emptyView.setText("没有需要批改的作业");
		}
		if (practices != null && practices.size() > 0) {
			practiceListView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			practiceListView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
		if (practiceAdapter == null) {
			practiceAdapter = new TPracticeAdapter(getActivity(), practices);
			practiceListView.setAdapter(practiceAdapter);
		} else {
			practiceAdapter.changeData(getActivity(), practices);
		}
	}

	public void update(int item) {
		position = item;
		if (MyApplication.getInstance().checkNetworkConnection()) {
			getData(item);
		} else {
			// Offline path, for example the teacher root followed by "12345unpractices.txt" when
			// the uid hashes to 12345. It matches the file that getData writes, so offline shows
			// the last successful download. A missing or blank file shows a toast and leaves the
			// list untouched.
			String path = "";
			if (item == 0) {
				path = GlobalPar.getTeacherRoot()
						+ MyApplication.getInstance().getUserData().getUser()
								.getUid().hashCode() + "unpractices.txt";
			} else if (item == 1) {
				path = GlobalPar.getTeacherRoot()
						+ MyApplication.getInstance().getUserData().getUser()
								.getUid().hashCode() + "practices.txt";
			}
			String content = FileCache.getFile(path);
			if (content != null && !content.trim().equals("")) {
				List<Practice> practices = JsonUtils.createJsonToListBean(
						content.toString(), Practice.class);
				if (practices != null) {
					setData(practices);
				}
			} else {
				MyToastInfo.ShowToast(getActivity(), "您还没有下载相应的离线包，请联网后在设置中下载全量数据包");
			}
		}
	}

	private void getData(final int item) {
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String, String> params = new HashMap<String, String>();
		params.put("appKey", "YOUR_APP_KEY");
		params.put("v", ConfigInfo.apk_version_v);
		if (item == 0) {
			params.put("method", ConfigInfo.getUnCorrectPracticeMethod());
			params.put("subject", ""+MyApplication.getInstance().getUserData().getUser().getSubject());
		} else if (item == 1) {
			params.put("method", ConfigInfo.getCorrectPracticeMethod());
		}
		params.put("sessionId", MyApplication.getInstance().getUserData()
				.getSessionId());
		// The signature is computed over the params before "sign" is added, so the sign value is
		// not part of its own input.
		String sign = SignUtils.sign(params, null, "YOUR_APP_SECRET");
		params.put("sign", sign);
		VolleyArrayUtil jsonRequest = new VolleyArrayUtil(
				ConfigInfo.SERVER_URL, new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						LogDebugger.info("post response:" + response);
						// The refresh header is closed on every response, including a null one. A
						// null response leaves both the cache and the list unchanged, but the
						// dialog is still dismissed.
						mPtrFrame.refreshComplete();
						if (response != null) {
							String path = "";
							if (item == 0) {
								path = GlobalPar.getTeacherRoot()
										+ MyApplication.getInstance().getUserData().getUser()
												.getUid().hashCode()
										+ "unpractices.txt";
							} else if (item == 1) {
								path = GlobalPar.getTeacherRoot()
										+ MyApplication.getInstance().getUserData().getUser()
												.getUid().hashCode()
										+ "practices.txt";
							}
							// Saved before parsing, so the cache holds the server's raw array even
							// if parsing later fails.
							FileCache.putStr(path, response.toString());
							List<Practice> practices = JsonUtils
									.createJsonToListBean(response.toString(),
											Practice.class);
							// Only tab 0 practices get placeholder item lists, and this happens
							// before the adapter sees them.
							if (item == 0) {
								setItemListData(practices);
							}
							setData(practices);
						}
						handler.sendEmptyMessage(DISMISS_DIALOG);
						if (getActivity() != null) {
							((TMainActivity)getActivity()).getOffLineData();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The toast is guarded because the fragment may already be detached when
						// the error arrives, but the header and dialog are still reset either way.
						if (getActivity() != null) {
							MyToastInfo.ShowToast(getActivity(), "连接超时，请重新尝试");
						}
						mPtrFrame.refreshComplete();
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}, params);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * ctreate item list data
	 * @param practices
	 */
	private void setItemListData(List<Practice> practices) {
		// A practice gets items only if it has eids, has no item list yet, and has a non-null
		// status other than "publish". Example: eids [a, b] give two items, each with correct set
		// to 0. Practices that already have an item list are not overwritten.
		if (practices != null) {
			for (Practice practice : practices) {
				if (practice.getEids() != null && practice.getEids().size() > 0 && practice.getItemList() == null) {
					if (practice.getStatus() != null && !practice.getStatus().equals("publish")) {
						List<MobileKehouSingleItem> items = new ArrayList<MobileKehouSingleItem>();
						for (String eid : practice.getEids()) {
							MobileKehouSingleItem kehouSingleItem = new MobileKehouSingleItem();
							kehouSingleItem.setEid(eid);
							kehouSingleItem.setCorrect(0);
							items.add(kehouSingleItem);
						}
						practice.setItemList(items);
					}
				}
			}
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (activity == null || activity.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case SHOW_DIALOG:
				if (activity == null || activity.isFinishing()) {
					return;
				}
				// The dialog is created on first use and made non-cancelable, so only
				// DISMISS_DIALOG closes it.
				if (pdialog == null) {
					pdialog = new CustomProgressDialog(activity);
				}
				pdialog.setCanceledOnTouchOutside(false);
				pdialog.setCancelable(false);
				if (pdialog != null && !pdialog.isShowing()) {
					pdialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (activity == null || activity.isFinishing()) {
					return;
				}
				if (pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
				break;
			case INT_GET_INFO_FAILED:
				// Each failure case shows a toast and then queues a dismissal through the same
				// handler.
				MyToastInfo.ShowToast(activity, "无法获取数据");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			case INT_TIME_OUT:
				MyToastInfo.ShowToast(activity, "连接超时！");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			}
		};
	};
}
