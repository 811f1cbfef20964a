/*
 * Lets a teacher pick a textbook and pull its practice questions into a locally cached list.
 * onCreate builds a non-cancelable progress dialog, binds the views and loads the textbook tree,
 * either from the server or from a file cache when offline. Once loaded, the tree is shown in an
 * ExpandableListView and the group for the current "sourse" extra is expanded. The public
 * exitActivity then fetches questions for the chosen source, appends them to a capped cache file
 * and closes the screen. Dialog show and dismiss always go through the Handler, which checks that
 * the activity is not finishing and the dialog still exists.
 */
package com.torlaria.afterclass.activity.teacher.practice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.adapter.SourseAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.ParentQuestion;
import com.torlaria.afterclass.model.SourseTag;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyArrayUtil;
import com.torlaria.afterclass.util.FileCache;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 更换题库
 */
public class ChangeBankPracticeActivity extends Activity implements OnClickListener{

	/**
	 * Message codes for the Handler: one hides the progress dialog and the other shows it.
	 */
	private final int DISMISS_DIALOG=-1;
	private final int SHOW_DIALOG=0;
	private CustomProgressDialog pdialog=null;

	private RelativeLayout actionbar = null;

	private Button rightBtn = null;
	private Button actionBarleftBtn = null;

	private TextView titleText = null;

	private LinearLayout searchLayout = null;

	private ExpandableListView listView = null;
	private SourseAdapter sourseAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank_practice_fragment);
		// The dialog cannot be cancelled by touch or back, so it blocks the list until a
		// DISMISS_DIALOG message arrives from every load path.
		if (pdialog==null) {
			pdialog=new CustomProgressDialog(this);
			pdialog.setCanceledOnTouchOutside(false);
			pdialog.setCancelable(false);
		}
		initview();
		// getSourseTag runs before initdata, but it only posts a Handler message and, online,
		// queues an async request, so views are configured before any data arrives. Offline, the
		// cached tree is set synchronously here.
		getSourseTag();
		initdata();
	}

	private void initview() {
		actionbar = (RelativeLayout) findViewById(R.id.activity_change_bank_practice_bar);

		searchLayout = (LinearLayout) actionbar
				.findViewById(R.id.action_bar_edit_layout);

		rightBtn = (Button) actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn = (Button) actionbar
				.findViewById(R.id.action_bar_left_btn);

		titleText = (TextView) actionbar.findViewById(R.id.action_bar_title_text);

		listView = (ExpandableListView) findViewById(R.id.activity_change_bank_practice_listview);
	}

	private void initdata() {
		titleText.setText("选择教材");
		titleText.setVisibility(View.VISIBLE);
		rightBtn.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.GONE);
		rightBtn.setVisibility(View.GONE);
		actionBarleftBtn.setOnClickListener(this);
		listView.setGroupIndicator(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_left_btn:{
			Intent intent1=new Intent();
			// String concatenation turns a missing "sourse" extra into the text "null" rather than
			// a null reference, so the result intent always carries a string.
			intent1.putExtra("sourse", ""+getIntent().getStringExtra("sourse"));
			setResult(RESULT_OK, intent1);
			myfinish();
			break;
		}
		default:
			break;
		}
	}

	private void myfinish() {
		// Dismisses the dialog before nulling it, so no dialog window is left attached once the
		// activity finishes. The Handler checks pdialog for null because later messages can still
		// arrive after this point.
		if (pdialog!=null&&pdialog.isShowing()) {
			pdialog.dismiss();
		}
		pdialog=null;
		actionbar = null;
		rightBtn = null;
		actionBarleftBtn = null;
		titleText = null;
		searchLayout = null;
		listView = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming back and menu leaves the action bar's left button as the only exit, which is
		// the path that sets a result.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else { 
			return super.onKeyDown(keyCode, event);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_DIALOG:{
				// Messages are handled after the request callbacks return, possibly after
				// myfinish, so the isFinishing and null checks stop show or dismiss running on a
				// closing activity.
				if (ChangeBankPracticeActivity.this!=null&&!ChangeBankPracticeActivity.this.isFinishing()&&pdialog!=null&&!pdialog.isShowing()) {
					pdialog.show();
				}
				break;
			}
			case DISMISS_DIALOG:{
				if (ChangeBankPracticeActivity.this!=null&&!ChangeBankPracticeActivity.this.isFinishing()&&pdialog!=null&&pdialog.isShowing()) {
					pdialog.dismiss();
				}
				break;
			}
			default:
				break;
			}
		}
	};

	private void setData(List<SourseTag> data){
		// The adapter is created once and rebinds on later calls, so the list keeps one adapter
		// instance.
		if (sourseAdapter==null) {
			sourseAdapter=new SourseAdapter(ChangeBankPracticeActivity.this, data,getIntent().getStringExtra("sourse"));
			listView.setAdapter(sourseAdapter);
		}else {
			sourseAdapter.changeData(data,getIntent().getStringExtra("sourse"));
		}
	}

	private void expandList(List<SourseTag> data,String sourse){
		// A source with a dash is matched as "group-child": for example "BookA-Unit1" expands the
		// group named BookA if it has a child named Unit1. Without a dash, the whole group name
		// must match. Only the first match is expanded, and then the method returns.
		if (data!=null&&sourse!=null&&data.size()>0&&!sourse.trim().equals("")) {
			for (int i = 0; i < data.size(); i++) {
				if (sourse.contains("-")) {
					if (data.get(i).getChildList()!=null&&data.get(i).getChildList().size()>0) {
						for(SourseTag sourseTag:data.get(i).getChildList()){
							if (sourse.trim().equals(data.get(i).getName().trim()+"-"+sourseTag.getName().trim())) {
								listView.expandGroup(i);
								return;
							}
						}
					}
				}else {
					if (data.get(i).getName().trim().equals(sourse)) {
						listView.expandGroup(i);
						return;
					}
				}
			}
		}
	}

	public void exitActivity(String sourse){
		getPractice(sourse);
	}

	private void getSourseTag(){
		// The dialog is shown first, and every branch below ends by posting DISMISS_DIALOG,
		// including the error listener.
		handler.sendEmptyMessage(SHOW_DIALOG);
		if (MyApplication.getInstance().checkNetworkConnection()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("appKey", "YOUR_APP_KEY");
			params.put("v", ConfigInfo.apk_version_v);
			params.put("method", ConfigInfo.getSouserTagMethod());
			params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
			params.put("uid",  MyApplication.getInstance().getUserData().getUser().getUid());
			params.put("sid",MyApplication.getInstance().getUserData().getUser().getSubject());
			// A missing "grade" extra is sent as grade 1.
			params.put("grade", ""+getIntent().getIntExtra("grade", 1));

			// The signature is computed over the parameters gathered so far, so "sign" must be
			// added last. Adding any parameter after this line leaves it outside the signature.
			String sign = SignUtils.sign(params,null, "YOUR_APP_SECRET");
			params.put("sign", sign);

			VolleyArrayUtil jsonRequest = new VolleyArrayUtil(ConfigInfo.SERVER_URL,
					new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray response) {

					if (response!=null) {

						List<SourseTag> data=JsonUtils.createJsonToListBean(response.toString(), SourseTag.class);
						if (data!=null) {

							// 缓存教材列表，离线时读取
							String fileName=MyApplication.getInstance().getUserData().getUser().getUid()+"tags";
							// The cache file name is the hashCode of the uid plus "tags". The
							// offline branch builds the same path, so it reads back exactly what
							// this branch wrote.
							String paths=GlobalPar.getTeacherRoot()+fileName.hashCode()+".txt";

							FileCache.writeObjectTag(paths, data);

							setData(data);
							expandList(data, getIntent().getStringExtra("sourse"));
						}
					}
					
					handler.sendEmptyMessage(DISMISS_DIALOG);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError arg0) {
					handler.sendEmptyMessage(DISMISS_DIALOG);
				}
			},params);

			MyApplication.getInstance().getRequestQueue().add(jsonRequest); 
		}else {

			String fileName=MyApplication.getInstance().getUserData().getUser().getUid()+"tags";
			String paths=GlobalPar.getTeacherRoot()+fileName.hashCode()+".txt";

			// When no cache exists yet, data is null and the list stays empty, but the dialog is
			// still dismissed.
			List<SourseTag> data=FileCache.readObjectTag(paths);

			if (data!=null) {
				setData(data);
				expandList(data, getIntent().getStringExtra("sourse"));
			}

			handler.sendEmptyMessage(DISMISS_DIALOG);
		}
	}

	private void getPractice(String source){
		handler.sendEmptyMessage(SHOW_DIALOG);
		if (MyApplication.getInstance().checkNetworkConnection()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("appKey", "YOUR_APP_KEY");
			params.put("v", ConfigInfo.apk_version_v);
			params.put("method", ConfigInfo.findSouserTagMethod());
			params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
			params.put("uid",  MyApplication.getInstance().getUserData().getUser().getUid());
			params.put("sid",MyApplication.getInstance().getUserData().getUser().getSubject());
			params.put("pid",""+getIntent().getStringExtra("pid"));
			// A null source is sent as the text "null" through concatenation.
			params.put("source", ""+source);
			params.put("grade", ""+getIntent().getIntExtra("grade", 1));

			String sign = SignUtils.sign(params,null, "YOUR_APP_SECRET");
			params.put("sign", sign);

			VolleyArrayUtil jsonRequest = new VolleyArrayUtil(ConfigInfo.SERVER_URL,
					new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray response) {

					if (response!=null) {

						List<ParentQuestion> data=JsonUtils.createJsonToListBean(response.toString(), ParentQuestion.class);

						if (data!=null) {
							String fileName=MyApplication.getInstance().getUserData().getUser().getUid()+"createpractice";
							String filePath=GlobalPar.getTeacherRoot()+fileName.hashCode()+".txt";

							// Questions accumulate per user across calls in a separate cache file,
							// and a missing file starts an empty list.
							List<ParentQuestion> alldata=FileCache.readObjectPq(filePath);
							if (alldata==null) {
								alldata=new ArrayList<ParentQuestion>();
							}
							// 最多保留20道题
							for (ParentQuestion pq : data) {

								// Appends until the list holds 20 questions. For example, 15
								// cached and 10 received adds 5 and writes 20, while an already
								// full list gets nothing new but is still rewritten.
								if (alldata.size()>=20) {
									break;
								}
								alldata.add(pq);
							}

							FileCache.writeObjectPq(filePath, alldata);
							// Both lists are cleared only after writing, so the written file
							// already holds the full contents.
							data.clear();
							alldata.clear();
							// The screen closes only when parsing succeeds. A null response, a
							// parse failure or a network error leaves it open with the dialog
							// dismissed.
							myfinish();
						}
					}

					handler.sendEmptyMessage(DISMISS_DIALOG);
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError arg0) {
					handler.sendEmptyMessage(DISMISS_DIALOG);
				}
			},params);

			MyApplication.getInstance().getRequestQueue().add(jsonRequest); 
		}else {
			// Questions cannot be fetched offline, so no cache is touched and the screen stays
			// open.
			MyToastInfo.ShowToast(ChangeBankPracticeActivity.this, "此时处于离线状态下，无法出题");
			handler.sendEmptyMessage(DISMISS_DIALOG);
		}
	}
}
