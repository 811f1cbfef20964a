/*
 * Fetches the subjective question types for the user's subject and for the grade reported by the
 * host activity, and lists them. Tapping a type tells the host to switch to that type's fragment
 * and to set its title text and style from the type. The host must be a PhotoPracticeActivity,
 * since both the request and the click handler cast to it. The request is sent from
 * onActivityCreated, after initView has found the list that setData fills.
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
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.teacher.practice.PhotoPracticeActivity;
import com.torlaria.afterclass.adapter.SubjectTypeAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.log.LogDebugger;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.SubjectiveType;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyArrayUtil;
import com.torlaria.afterclass.util.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class SubjectiveFragment extends Fragment {

	private ProgressDialog pdialog = null;
	private Activity context = null;
	private final int DISMISS_DIALOG = -1;
	private final int SHOW_DIALOG = 0;
	private final int INT_LOAD_FAILED = 1;
	private final int INT_CANNOT_DO_ANGAIN = 4;
	private ListView subjectTypeListView = null;
	private int grade = 0;
	private SubjectTypeAdapter typeAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Captured once here and used later for the click callbacks and toasts.
		context = this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("onCreateView");
		View view = inflater.inflate(R.layout.fragment_photo_subjective,
				container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		System.out.println("onActivityCreated");

		// Must precede the request and the listener setup, since both the response's setData and
		// the click listener use subjectTypeListView.
		initView();

		getTypeListFromNet();
		subjectTypeListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The tapped type is read from the adapter's own list at the clicked
						// position, so it always matches what setData last gave the adapter.
						if (parent != null && parent.getAdapter() != null) {
							((PhotoPracticeActivity) context)
									.changeFragment(((SubjectTypeAdapter) parent
											.getAdapter()).getTypeList().get(
											position));
							((PhotoPracticeActivity) context).setTx(
									((SubjectTypeAdapter) parent.getAdapter())
											.getTypeList().get(position)
											.getName());
							((PhotoPracticeActivity) context).setTxStyle(
									((SubjectTypeAdapter) parent.getAdapter())
											.getTypeList().get(position)
											.getStyle());
						}
					}

				});
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("onresume");
	}

	private void initView() {
		// Looked up on the activity, so this works only once the fragment's view is attached to
		// it.
		subjectTypeListView = (ListView) getActivity().findViewById(
				R.id.photo_practice_subject_type);
	}

	private void getTypeListFromNet() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appKey", "YOUR_APP_KEY");
		params.put("v", ConfigInfo.apk_version_v);
		params.put("method", ConfigInfo.getSubjectType());
		params.put("sessionId", MyApplication.getInstance().getUserData()
				.getSessionId());
		// The subject comes from the logged-in user and the grade from the host activity. The
		// grade is turned into a string by appending "".
		params.put("sid", MyApplication.getInstance().getUserData().getUser()
				.getSubject());
		params.put("grade", ((PhotoPracticeActivity) getActivity()).getGrade() + "");

		// Every other parameter must be in the map before signing, because sign is added only
		// afterwards.
		String sign = SignUtils.sign(params, null,
				"YOUR_APP_SECRET");
		params.put("sign", sign);
		System.out.println("params-->" + params.keySet());

		System.out.println("ConfigInfo.SERVER_URL-->" + ConfigInfo.SERVER_URL);
		VolleyArrayUtil jsonRequest = new VolleyArrayUtil(
				ConfigInfo.SERVER_URL, new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						List<SubjectiveType> data = null;
						LogDebugger.info("post response:" + response);
						if (response != null) {
							data = JsonUtils.createJsonToListBean(
									response.toString(), SubjectiveType.class);
							// A null or unparsable response leaves the list as it was.
							if (data != null) {
								setData(data);
							}
						}
					}
				}, new Response.ErrorListener() {
					// Errors are logged and a failure message is shown. The list keeps whatever it
					// showed before, or stays empty.
					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("sorry,Error");
						handler.sendEmptyMessage(INT_LOAD_FAILED);
					}
				}, params);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	private void setData(List<SubjectiveType> data) {
		// Skipped when the activity is gone or finishing. The first call creates and attaches the
		// adapter; later calls pass it the new data.
		if (getActivity() != null && !getActivity().isFinishing()) {
			if (typeAdapter == null) {
				typeAdapter = new SubjectTypeAdapter(getActivity(), data);
				subjectTypeListView.setAdapter(typeAdapter);
			} else
				typeAdapter.changeData(data);
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Unlike SearchFragment, every message, including dismiss, is dropped once the
			// fragment is being removed.
			if (SubjectiveFragment.this == null
					|| SubjectiveFragment.this.isRemoving())
				return;
			switch (msg.what) {
			case DISMISS_DIALOG:
				if (SubjectiveFragment.this == null
						|| SubjectiveFragment.this.isRemoving())
					return;
				if (pdialog != null) {
					if (pdialog.isShowing()) {
						pdialog.dismiss();
					}
				}
				break;
			case SHOW_DIALOG:
				if (SubjectiveFragment.this == null
						|| SubjectiveFragment.this.isRemoving())
					return;
				if (pdialog != null) {
					if (!pdialog.isShowing()) {
						pdialog.show();
					}
				}
				break;
			case INT_LOAD_FAILED:
				MyToastInfo.ShowToast(
						SubjectiveFragment.this.context, "作业获取失败！");
				break;
			case INT_CANNOT_DO_ANGAIN:
				MyToastInfo.ShowToast(
						SubjectiveFragment.this.context, "本套题已经完成！");
				break;
			default:
				break;
			}
		}

	};
}
