/*
 * Searches practices by name or date and shows the results in one list. When the network is up,
 * the search goes to the server; when it is down, student mode filters a cached file instead.
 * Student results are grouped into one list per day by sortData, newest key first, and shown
 * through PracticeAdapter. Teacher results get item lists from setItemListData and are shown flat
 * through TPracticeAdapter. A Handler serialises the progress dialog and failure toasts. initView
 * runs from onActivityCreated and must come before updata, clear or onHiddenChanged, because these
 * use the views it finds.
 */
package com.torlaria.afterclass.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.adapter.PracticeAdapter;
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
import com.torlaria.afterclass.util.FormatUtil;
import com.torlaria.afterclass.util.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class SearchFragment extends Fragment {

	private ProgressDialog pdialog = null;
	private ListView searchPracticeList = null;
	private List<List<Practice>> allPractices = null;
	private PracticeAdapter listAdapter = null;
	private TPracticeAdapter teacherListAdapter = null;
	private TextView emptyTextView = null;
	private Activity context = null;
	private final int DISMISS_DIALOG = -1;
	private final int SHOW_DIALOG = 0;
	private final int INT_LOAD_FAILED = 1;
	private final int INT_CANNOT_DO_ANGAIN = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Captured once here; the handler's toasts use this reference rather than calling
		// getActivity() again.
		context = this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("onCreateView");
		View view = inflater.inflate(R.layout.fragment_search_layout,
				container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		System.out.println("onActivityCreated");
		// The dialog is built only once, so a repeated onActivityCreated reuses the same instance.
		if (pdialog == null) {
			pdialog = new ProgressDialog(getActivity());
			pdialog.setMessage("正在加载");
			pdialog.setCanceledOnTouchOutside(false);
		}
		initView();
	}

	private void initView() {

		// Looked up on the activity, not the inflated view, so this only resolves once the
		// fragment's view is attached, which holds by onActivityCreated.
		searchPracticeList = (ListView) context
				.findViewById(R.id.activity_main_search_expand_listview);
		emptyTextView = (TextView) context
				.findViewById(R.id.activity_search_main_expand_empty);
		emptyTextView.setVisibility(View.GONE);
		searchPracticeList.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the dialog, builds the request parameters and queues an asynchronous request; the
	 * listeners later fill the list and dismiss the dialog. A null name or date is simply left out
	 * of the parameters.
	 */
	private void getPractices(String name, String date) {
		handler.sendEmptyMessage(SHOW_DIALOG);

		Map<String, String> params = new HashMap<String, String>();
		params.put("appKey", "YOUR_APP_KEY");
		params.put("v", ConfigInfo.apk_version_v);
		if (MyApplication.isTeacher) {
			params.put("method", "search.teacher_kehou_practices");
		} else
			params.put("method", ConfigInfo.getAllPracticeMethod());
		params.put("cid", MyApplication.getInstance().getCid());
		params.put("sessionId", MyApplication.getInstance().getUserData()
				.getSessionId());
		if (name != null)
			params.put("name", name);
		if (date != null)
			params.put("date", date);
		// The signature is computed from the map as it stands here, so every parameter must be put
		// before this call and only sign after it.
		String sign = SignUtils.sign(params, null,
				"YOUR_APP_SECRET");
		params.put("sign", sign);
		System.out.println("params-->" + params.keySet());
		VolleyArrayUtil jsonRequest = new VolleyArrayUtil(
				ConfigInfo.SERVER_URL, new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						List<Practice> practices = null;
						LogDebugger.info("post response:" + response);
						if (response != null) {
							practices = JsonUtils.createJsonToListBean(
									response.toString(), Practice.class);
							if (practices != null) {

								// 学生版
								if (!MyApplication.isTeacher) {
									sortData(practices);
								} else {
									// 老师版
									setItemListData(practices);
								}
							}
						}
						// This runs even when the response or its parsing yields null. In teacher
						// mode that null reaches setTeacherData and shows the empty message. In student
						// mode allPractices is only rebuilt when practices is non-null.
						if (!MyApplication.isTeacher)
							setData();
						else
							setTeacherData(practices);
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("sorry,Error");
						// Timeouts toast directly, while other errors go through INT_LOAD_FAILED;
						// both paths then dismiss the dialog.
						if (error instanceof TimeoutError) {
							MyToastInfo.ShowToast(
									SearchFragment.this.getActivity(), "连接超时，请重新尝试");
						} else {
							handler.sendEmptyMessage(INT_LOAD_FAILED);
						}
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}, params);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * Groups practices by the day string of getPt(), then orders the groups by that string in
	 * descending order. For example, three practices with day keys A, B, A (B sorting after A)
	 * give [[B's one], [A's two]], and each group keeps its input order. allPractices is cleared
	 * in place, so an adapter already holding it sees the new contents.
	 */
	private void sortData(List<Practice> practices) {

		// A null list leaves allPractices untouched.
		if (practices != null) {
			HashMap<String, List<Practice>> map = new HashMap<String, List<Practice>>();

			if (allPractices == null) {
				allPractices = new ArrayList<List<Practice>>();
			} else
				allPractices.clear();
			if ((practices != null) && (practices.size() > 0)) {
				for (Practice item : practices) {
					String day = FormatUtil.longToShortStr(item.getPt());
					if (map.containsKey(day)) {
						map.get(day).add(item);
					} else {
						List<Practice> Practices = new ArrayList<Practice>();
						Practices.add(item);
						map.put(day, Practices);
					}
				}
			}
			List<Map.Entry<String, List<Practice>>> maps = new ArrayList<Map.Entry<String, List<Practice>>>(
					map.entrySet());
			Collections.sort(maps,
					new Comparator<Map.Entry<String, List<Practice>>>() {
						public int compare(Map.Entry<String, List<Practice>> o1,
								Map.Entry<String, List<Practice>> o2) {
							// Comparing o2 to o1 gives descending string order; "newest first"
							// holds only if the day strings sort lexically by date.
							return o2.getKey().toString()
									.compareTo(o1.getKey());
						}
					});

			for (Map.Entry<String, List<Practice>> item : maps) {
				allPractices.add(item.getValue());

			}

		}

	}

	/**
	 * Shows the list when there is at least one group, otherwise the empty message. It does
	 * nothing once the activity is gone or finishing. The first call creates and attaches the
	 * adapter; later calls hand it the new data.
	 */
	protected void setData() {

		if (getActivity() != null && !getActivity().isFinishing()) {
			if ((allPractices != null) && (allPractices.size() > 0)) {
				emptyTextView.setVisibility(View.GONE);
				searchPracticeList.setVisibility(View.VISIBLE);
			} else {
				emptyTextView.setVisibility(View.VISIBLE);
				searchPracticeList.setVisibility(View.GONE);
			}
			emptyTextView.setText("抱歉，没有查到您要找的作业。");
			if (listAdapter == null) {
				listAdapter = new PracticeAdapter(getActivity(), allPractices);
				searchPracticeList.setAdapter(listAdapter);
			} else
				listAdapter.changeData(getActivity(), allPractices);
		}
	}

	/**
	 * Same as setData but for the flat teacher list; a null or empty list shows the empty message.
	 */
	protected void setTeacherData(List<Practice> list) {

		if (getActivity() != null && !getActivity().isFinishing()) {
			if ((list != null) && (list.size() > 0)) {
				emptyTextView.setVisibility(View.GONE);
				searchPracticeList.setVisibility(View.VISIBLE);
			} else {
				emptyTextView.setVisibility(View.VISIBLE);
				searchPracticeList.setVisibility(View.GONE);
			}
			emptyTextView.setText("抱歉，没有查到您要找的作业。");
			if (teacherListAdapter == null) {
				teacherListAdapter = new TPracticeAdapter(getActivity(), list);
				searchPracticeList.setAdapter(teacherListAdapter);
			} else
				teacherListAdapter.changeData(getActivity(), list);
		}
	}

	/**
	 * Entry point for a search. Offline, only student mode reads a cache: the path joins the
	 * student root, the hash of the uid and the file name. In teacher mode content stays empty and
	 * nothing on screen changes. A non-blank name takes priority over date.
	 */
	public void updata(String name, String date) {
		if (MyApplication.getInstance().checkNetworkConnection()) {
			this.getPractices(name, date);
		} else {
			String content = "";
			List<Practice> practices;
			String path = "";
			if (!MyApplication.isTeacher) {
				path = GlobalPar.getStudentRoot() + MyApplication.getInstance().getUserData().getUser().getUid().hashCode() + "practices.txt";
				content = FileCache.getFile(path);
			}
			if (content != null && !content.trim().equals("")) {
				practices = JsonUtils.createJsonToListBean(content.toString(),
						Practice.class);
				List<Practice> sortPractices = new ArrayList<Practice>();
				if (practices != null) {
					if (name != null && !name.trim().equals("")) {
						for (Practice practice : practices) {
							if (practice.getTitle() != null
									&& !practice.getTitle().trim().equals("")) {
								// A title matches if either trimmed string contains the other, so
								// name "ab" matches titles "abc" and "a".
								if (practice.getTitle().trim().contains(name.trim())
										|| name.trim().contains(
												practice.getTitle().trim())) {
									sortPractices.add(practice);
								}
							}
						}
					} else if (date != null && !date.trim().equals("")) {
						for (Practice practice : practices) {
							String pt = FormatUtil.longToShortStr(practice
									.getPt());
							// Date filtering needs an exact match against the same day string that
							// sortData groups by.
							if (pt != null && !pt.trim().equals("")
									&& pt.trim().equals(date.trim())) {
								sortPractices.add(practice);
							}
						}
					}
				}
				// If both name and date are blank, sortPractices stays empty and setData shows the
				// empty message.
				sortData(sortPractices);
				this.setData();
				if (practices != null)
					practices.clear();
			}
		}

	}

	/**
	 * Resets the adapter data, then forces the list visible and the empty message hidden, so a
	 * cleared search shows a blank list rather than the message.
	 */
	public void clear() {
		if (!MyApplication.isTeacher) {
			if (allPractices != null)
				allPractices.clear();
			this.setData();
		} else {
			this.setTeacherData(null);
		}

		emptyTextView.setVisibility(View.GONE);
		searchPracticeList.setVisibility(View.VISIBLE);

	}

	/**
	 * Empties the current adapter's data without touching view visibility; the teacher adapter
	 * receives null.
	 */
	public void resetDat() {
		if (!MyApplication.isTeacher) {
			if (allPractices == null) {
				allPractices = new ArrayList<List<Practice>>();
			} else
				allPractices.clear();
			if (listAdapter != null) {
				listAdapter.changeData(getActivity(), allPractices);
			}

		} else {
			if (teacherListAdapter != null) {
				teacherListAdapter.changeData(getActivity(), null);
			}
		}

	}

	/**
	 * Messages other than dismiss are dropped once the fragment is being removed, so late show or
	 * toast requests do nothing.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what != DISMISS_DIALOG
					&& (SearchFragment.this == null || SearchFragment.this.isRemoving()))
				return;
			switch (msg.what) {
			case DISMISS_DIALOG:
				if (SearchFragment.this == null)
					return;
				if (pdialog != null) {
					if (pdialog.isShowing()) {
						pdialog.dismiss();
					}
				}
				break;
			case SHOW_DIALOG:
				if (SearchFragment.this == null
						|| SearchFragment.this.isRemoving())
					return;
				if (pdialog != null) {
					if (!pdialog.isShowing()) {
						pdialog.show();
					}
				}
				break;
			case INT_LOAD_FAILED:
				MyToastInfo.ShowToast(SearchFragment.this.context, "作业获取失败！");
				break;
			case INT_CANNOT_DO_ANGAIN:
				MyToastInfo.ShowToast(SearchFragment.this.context, "本套题已经完成！");
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Only for practices with at least one eid, no item list yet, and a non-null status other than
	 * "publish". One item is built per eid with correct set to 0, so eids [e1, e2] yield two
	 * items. Practices already carrying an item list are left alone.
	 */
	private void setItemListData(List<Practice> practices) {
		if (practices != null) {
			for (Practice practice : practices) {
				if (practice.getEids() != null && practice.getEids().size() > 0
						&& practice.getItemList() == null
						&& practice.getStatus() != null
						&& !practice.getStatus().trim().equals("publish")) {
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

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// When the fragment is shown again, the empty message is hidden even if the last search
		// found nothing.
		if (!hidden) {
			emptyTextView.setVisibility(View.GONE);
			searchPracticeList.setVisibility(View.VISIBLE);
		}
	}
}
