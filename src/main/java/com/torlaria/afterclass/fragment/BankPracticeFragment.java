/*
 * Shows one page of a question-bank list for a teacher practice screen. The list is filled either
 * from data the host activity already holds or from a signed network request. update records the
 * page index and question-style code, and initData turns them into request strings. It then either
 * posts the given list to the handler after 300 ms, or calls getAllKnowleges when the network is
 * up. The Volley response parses a JSON array into KnowledgeItem objects, passes them back to the
 * host through initList and shows them with setData, while the handler owns the progress dialog
 * and the toasts. The host activity must be a BankPracticeActivity, because it is cast to that
 * type for source, pid, grade and initList.
 */
package com.torlaria.afterclass.fragment;

import android.app.Activity;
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
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.teacher.practice.BankPracticeActivity;
import com.torlaria.afterclass.adapter.BankPracticeAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.log.LogDebugger;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.KnowledgeItem;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyArrayUtil;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.CustomProgressDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class BankPracticeFragment extends Fragment {

	private CustomProgressDialog pdialog = null;
	private ListView practiceListView = null;
	private BankPracticeAdapter practiceAdapter = null;// 适配器
	private TextView emptyView = null; // 没有数据的提示框
	private TextView notifyTextView = null;

	/**
	 * Request values for txType and type, written by initData. Both stay empty until the first
	 * update call.
	 */
	private String tyTyle = "";
	private String type = "";

	/**
	 * Page index from the last update call. setData uses it to pick the empty-list text (0 for all
	 * homework, 1 for mine), and the network response passes it to the host's initList.
	 */
	private int position = 0;
	private int intStyle = 0;
	private Activity activity = null;
	/**
	 * Message codes that handler switches on. Each code must stay distinct, or a message would run
	 * the wrong branch.
	 */
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_TIME_OUT = 4;
	private final int INT_UPDATA = 5;
	private final int INT_DATA = 6;

	// 创建fragment实例，并传入位置参数
	public static BankPracticeFragment getFragmentInstance(int index) {
		// The index is stored in the arguments under "position". The position field itself is set
		// by update.
		BankPracticeFragment newFragment = new BankPracticeFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("position", index);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_bank_practice_layout, container, false);
		// Cached so the handler can check the activity before touching dialogs or toasts.
		activity = getActivity();
		LayoutInflater.from(getActivity());

		initview(view);
		addListener();
		return view;
	}

	private void addListener() {

	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		System.out.println("onActivityCreated");
		activity = getActivity();
	}

	/**
	 * 初始化视图控件
	 */
	private void initview(View view) {

		practiceListView = (ListView) view
				.findViewById(R.id.fragment_bank_practice_listview);
		emptyView = (TextView) view
				.findViewById(R.id.fragment_bank_practice_empty);

		// The notify header is inflated without a parent and starts hidden. It is added as a list
		// header before any adapter is set.
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.notify_layout, null);
		notifyTextView = (TextView) v.findViewById(R.id.notify_textview);
		notifyTextView.setVisibility(View.GONE);
		practiceListView.addHeaderView(v);

		practiceListView.setAdapter(null);

	}

	/**
	 * 设置数据
	 * 
	 * @param practices
	 *            要显示的数据
	 */
	protected void setData(List<KnowledgeItem> practices) {
		// Skips all view work when the fragment is detached or the host is finishing, so a late
		// network reply does nothing.
		if (getActivity() != null && !getActivity().isFinishing()) {

			if (practices != null && practices.size() > 0) {

				practiceListView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				// The first non-empty list creates the adapter. Later lists go through changeData,
				// so the ListView keeps the same adapter instance.
				if (practiceAdapter == null) {
					practiceAdapter = new BankPracticeAdapter(getActivity(),
							practices);
					practiceListView.setAdapter(practiceAdapter);
				} else {
					practiceAdapter.changeData(getActivity(), practices);
				}
			} else {
				practiceListView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				// For a page other than 0 or 1, emptyView keeps whatever text it already had.
				if (position == 0) {
					emptyView.setText("没有找到作业");
				} else if (position == 1) {
					emptyView.setText("没有找到我的作业");
				}
			}
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Every message is dropped once the cached activity is null or finishing, including
			// pending DISMISS_DIALOG messages.
			if (activity == null || activity.isFinishing())
				return;
			switch (msg.what) {
			case SHOW_DIALOG:
				if (activity != null && !activity.isFinishing()) {
					// The dialog is created once and reused, and it cannot be cancelled by the
					// user. It only closes through DISMISS_DIALOG.
					if (pdialog == null) {
						pdialog = new CustomProgressDialog(activity);
						pdialog.setCanceledOnTouchOutside(false);
						pdialog.setCancelable(false);
					}
					if (pdialog != null && !pdialog.isShowing()) {
						pdialog.show();
					}
				}
				break;
			case DISMISS_DIALOG:
				if (activity != null && !activity.isFinishing()) {
					if (pdialog != null && pdialog.isShowing()) {
						pdialog.dismiss();
					}
				}
				break;
			case INT_TIME_OUT:
				// 提示超时
				MyToastInfo.ShowToast(activity, "连接超时！");
				// The toast is shown first, then DISMISS_DIALOG is queued on the same handler, so
				// the dialog closes on the next loop pass.
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			case INT_GET_INFO_FAILED:
				// 提示获取信息失败
				MyToastInfo.ShowToast(activity, "无法获取数据");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			case INT_UPDATA:
				emptyView.setText("已经断网了，请重新连接网络获取数据");
				// Besides setting the offline text, this registers emptyView as the list's empty
				// view, so the ListView shows it while it has no items.
				practiceListView.setEmptyView(emptyView);
				break;

			case INT_DATA:
				// msg.obj must hold a List<KnowledgeItem>. The cast is unchecked, so any other
				// object would fail inside setData.
				List<KnowledgeItem> data = (List<KnowledgeItem>) msg.obj;
				setData(data);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 当Viewpager切换的时候，发送的请求
	 */
	public void update(int item, int intstyle, List<KnowledgeItem> data) {
		this.position = item;
		this.intStyle = intstyle;
		initData(item, intstyle);
		// Example: update(1, 2, null) while online sets tyTyle to "single" and type to "my", then
		// sends a request. update(0, 0, list) with a non-empty list shows that list after 300 ms
		// without any request.
		if (data == null || data.size() == 0) {// 本地没有数据
			if (MyApplication.getInstance().checkNetworkConnection()) {
				getAllKnowleges(((BankPracticeActivity) getActivity())
						.getSourse(), tyTyle, type);
			} else {// 提示用户网络已经断开
				handler.sendEmptyMessageDelayed(INT_UPDATA, 300);
			}
		} else {// 本地有数据，直接显示
			Message msg = new Message();
			msg.what = INT_DATA;
			msg.obj = data;
			handler.sendMessageDelayed(msg, 300);
		}
	}

	/**
	 * 进行网络请求，获取所有知识点相关的习题
	 * 
	 * @param source
	 *            试题来源
	 * @param txTyle
	 *            试题类型，单选、填空之类
	 * @param type
	 *            share：全部作业，my：我的作业
	 */
	private void getAllKnowleges(String source, String txTyle, String type) {
		// The dialog opens before the request is queued. The success path dismisses it directly,
		// and the error path dismisses it through INT_GET_INFO_FAILED.
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String, String> params = new HashMap<String, String>();
		params.put("appKey", "YOUR_APP_KEY");
		params.put("v", ConfigInfo.apk_version_v);
		params.put("method", ConfigInfo.getKnowlegeItem());
		params.put("sessionId", MyApplication.getInstance().getUserData()
				.getSessionId());
		params.put("uid", MyApplication.getInstance().getUserData().getUser()
				.getUid());
		params.put("sid", MyApplication.getInstance().getUserData().getUser()
				.getSubject());
		params.put("pid", ((BankPracticeActivity) getActivity()).getPid());
		params.put("gid", ((BankPracticeActivity) getActivity()).getGrade()
				+ "");
		params.put("source", source);
		params.put("txType", txTyle);
		params.put("type", type);
		// The signature is computed from the map as filled so far and then added under "sign". Any
		// parameter put after this line is not part of that computation, so new parameters belong
		// above it.
		String sign = SignUtils.sign(params, null, "YOUR_APP_SECRET");
		params.put("sign", sign);
		System.out.println("题库：" + params.keySet());
		VolleyArrayUtil jsonRequest = new VolleyArrayUtil(ConfigInfo.SERVER_URL,
				new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {
						LogDebugger.info("post response:" + response);
						// A null response leaves the list as it was and only closes the dialog.
						if (response != null) {
							List<KnowledgeItem> data = JsonUtils
									.createJsonToListBean(
											response.toString(),
											KnowledgeItem.class);
							// The parsed list reaches the host and the screen only when parsing
							// gave a list and the host is still alive.
							if (data != null && getActivity() != null
									&& !getActivity().isFinishing()) {
								((BankPracticeActivity) getActivity())
										.initList(position, data);
								setData(data);
							}
						}
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						System.out.println("sorry,Error");
						// Errors clear the list, show a message and close the dialog.
						setData(null);
						handler.sendEmptyMessage(INT_GET_INFO_FAILED);
					}
				}, params);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * 初始化请求参数
	 * 
	 * @param item
	 *            0--全部作业,其他--我的作业
	 * @param intstyle
	 *            0、全部，1、解答，2、选择，3、多选，4、判断
	 */
	private void initData(int item, int intstyle) {
		// Style codes map as 0 to "", 1 to "subjective", 2 to "single", 3 to "mult" and 4 to "tf".
		// Any other code leaves the previous tyTyle in place.
		if (intstyle == 0) {
			tyTyle = "";
		} else if (intstyle == 1) {
			tyTyle = "subjective";
		} else if (intstyle == 2) {
			tyTyle = "single";
		} else if (intstyle == 3) {
			tyTyle = "mult";
		} else if (intstyle == 4) {
			tyTyle = "tf";
		}
		// Page 0 requests "share". Every other page requests "my".
		if (item == 0) {
			type = "share";
		} else {
			type = "my";
		}
	}
}
