/*
 * Fills one page of a class-info pager with either the class's groups or a slice of its members.
 * Each update call reads the ClassInfoData held by the host ClassInfoAcitivty. Page 0 lists groups
 * in two columns, and later pages list members in four columns: the first member page holds 15
 * users and each page after it holds 16. Adapters are created on first use and refreshed through
 * changeData afterwards. The handler manages the progress dialog and the failure toasts.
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
import android.widget.GridView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.adminschool.ClassInfoAcitivty;
import com.torlaria.afterclass.adapter.ClassUserAdapter;
import com.torlaria.afterclass.adapter.GroupAdapter;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.ClassInfoData;
import com.torlaria.afterclass.model.User;
import com.torlaria.afterclass.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class ClassInstanceFragment extends Fragment {

	private CustomProgressDialog pdialog = null;
	private GridView dataGridView = null;
	private ClassUserAdapter userAdapter = null;
	private GroupAdapter groupAdapter = null;// 适配器
	private Activity activity = null;
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_TIME_OUT = 4;

	// 创建fragment实例，并传入位置参数
	public static ClassInstanceFragment getFragmentInstance(int index) {
		ClassInstanceFragment newFragment = new ClassInstanceFragment();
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
		View view = inflater.inflate(R.layout.fragment_class_info_layout,
				container, false);
		// Cached for the handler's guard before it shows dialogs or toasts.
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

		dataGridView = (GridView) view
				.findViewById(R.id.fragment_class_info_gridview);

	}

	/**
	 * 设置数据
	 * 
	 * @param data
	 *            要显示的数据
	 */
	protected void setData(ClassInfoData data, int position) {
		if (getActivity() != null && !getActivity().isFinishing()) {

		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Messages are ignored once the cached activity is null or finishing.
			if (activity == null || activity.isFinishing())
				return;
			switch (msg.what) {
			case SHOW_DIALOG:
				if (activity != null && !activity.isFinishing()) {
					// The dialog is created once, and the non-cancelable flags are applied again
					// on every SHOW_DIALOG.
					if (pdialog == null) {
						pdialog = new CustomProgressDialog(activity);
					}
					pdialog.setCanceledOnTouchOutside(false);
					pdialog.setCancelable(false);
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
				// The toast comes first, then the dialog is closed through a follow-up
				// DISMISS_DIALOG message.
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			case INT_GET_INFO_FAILED:
				// 提示获取信息失败
				MyToastInfo.ShowToast(activity, "无法获取数据");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 当Viewpager切换的时候，发送的请求
	 */
	public void update(int item, int count) {
		// Does nothing when the fragment is detached, the host is finishing or the host has no
		// info yet. The host must be a ClassInfoAcitivty for the cast to succeed.
		if (getActivity() == null || getActivity().isFinishing()
				|| ((ClassInfoAcitivty) getActivity()).getInfo() == null) {
			return;
		}
		ClassInfoData info = ((ClassInfoAcitivty) getActivity()).getInfo();
		if (item == 0) {// 小组
			dataGridView.setNumColumns(2);
			// The group adapter is created once and later given the current group list through
			// changeData.
			if (groupAdapter == null) {
				groupAdapter = new GroupAdapter(getActivity(), info.getGroups());
				dataGridView.setAdapter(groupAdapter);
			} else {
				groupAdapter.changeData(info.getGroups());
			}
		} else if (item > 0) {// 成员
			dataGridView.setNumColumns(4);
			List<User> users = new ArrayList<User>();
			if (item == 1) {
				if (info.getUsers() != null) {
					// The first member page takes indices 0 to 14, stopping early when the list is
					// shorter.
					for (int i = 0; i < info.getUsers().size() && i < 15
							&& info.getUsers().size() > i; i++) {
						users.add(info.getUsers().get(i));
					}
				}
			} else {
				if (info.getUsers() != null) {
					// Member pages after the first start at (item-2)*16+15 and stop before
					// (item-1)*16+15. For example, item 2 covers 15 to 30, and with 40 users item
					// 3 covers 31 to 39, which is 9 users.
					for (int i = (item - 2) * 16 + 15; i < info.getUsers()
							.size()
							&& i < (item - 1) * 16 + 15 && info.getUsers().size() > i; i++) {
						users.add(info.getUsers().get(i));
					}
				}
			}
			// One user adapter is shared by all member pages. The page number and the caller's
			// count are passed along with the users and class.
			if (userAdapter == null) {
				userAdapter = new ClassUserAdapter(getActivity(), users,
						info.getClazz(), item, count);
				dataGridView.setAdapter(userAdapter);
			} else {
				userAdapter.changeData(users, info.getClazz(), item, count);
			}

		}
	}
}
