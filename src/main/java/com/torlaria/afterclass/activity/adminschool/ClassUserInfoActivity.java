/*
 * Shows the students of a class, taken from a local DBHelper cache or, when the cache returns
 * nothing, fetched from the server with a signed POST and then saved to the cache. Each edit of
 * the search box runs a cache query on a background thread and repaints the list on the UI thread
 * through setData. Whether the launching Intent carries "gid" picks the mode. With it, the "完 成"
 * button posts the selected uids and returns them only when the server accepts, and onDestroy
 * calls dropTable. Without it, the back button returns the selection directly. The progress dialog
 * is shown and hidden only through Handler messages.
 */
package com.torlaria.afterclass.activity.adminschool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.database.DBHelper;
import com.torlaria.afterclass.adapter.ClassUserInfoAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.User;
import com.torlaria.afterclass.network.RequestExecutor;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyBooleanUtil;
import com.torlaria.afterclass.network.VolleyStringUtil;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.CustomProgressDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ClassUserInfoActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Set to non-cancelable in onCreate so it stays up while a request is pending. myfinish sets
	 * it to null, after which SHOW_DIALOG messages are ignored.
	 */
	private CustomProgressDialog pdialog = null;
	private RelativeLayout actionbar=null;
	private Button rightBtn = null;
	private Button actionBarleftBtn = null;
	private TextView titleText = null;
	private EditText searchEdit=null;
	private ListView userListView=null;
	private TextView emptyTextView=null;
	/**
	 * Created lazily wherever it is needed, because onDestroy can set it back to null.
	 */
	private DBHelper dbHelper=null;
	private ClassUserInfoAdapter infoAdapter=null;
	private LinearLayout searchLayout=null;
	/**
	 * Message codes for handler: -1 hides the progress dialog and 0 shows it.
	 */
	private final int DISMISS_DIALOG=-1;
	private final int SHOW_DIALOG=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(pdialog==null){
			pdialog=new CustomProgressDialog(ClassUserInfoActivity.this);
			pdialog.setCanceledOnTouchOutside(false);
			pdialog.setCancelable(false);
		}
		// initview must run before initdata, since initdata uses the views that initview looks up.
		setContentView(R.layout.activity_class_user_layout);
		initview();
		initdata();
		if(dbHelper==null){
			dbHelper=new DBHelper(ClassUserInfoActivity.this);
		}
		List<User> users=dbHelper.getALllUser();
		System.out.println("size:"+users.size());
		// A non-empty cache is shown without any network call; otherwise the list is requested
		// from the server.
		if(users!=null && users.size()!=0){
			setData(users);
		}else{
			getAllStudent();
		}
		addListener();
	}
	private void addListener(){
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit triggers a search, including clearing the box, which yields an empty
				// string and so the full list.
				String str=searchEdit.getText().toString();
				searchStudent(str);
			}
		});
	}
	private void initdata(){
		titleText.setText("查看学生信息");
		titleText.setVisibility(View.VISIBLE);
		// The presence of "gid" is the mode switch; the submit button exists only in that mode.
		if(getIntent().hasExtra("gid")){
			rightBtn.setVisibility(View.VISIBLE);
		}else
			rightBtn.setVisibility(View.GONE);
		rightBtn.setText("完 成");
		// The action-bar search area stays hidden; searching uses the EditText in the screen body.
		searchLayout.setVisibility(View.GONE);
		actionBarleftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
	}
	private void initview(){
		actionbar=(RelativeLayout)findViewById(R.id.activity_class_user_bar);
		searchLayout=(LinearLayout)actionbar.findViewById(R.id.action_bar_edit_layout);
		rightBtn = (Button) actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn = (Button) actionbar
				.findViewById(R.id.action_bar_left_btn);
		titleText = (TextView) actionbar.findViewById(R.id.action_bar_title_text);
		searchEdit=(EditText) findViewById(R.id.activity_class_user_edit_text);
		userListView=(ListView) findViewById(R.id.activity_class_user_list_view);
		emptyTextView=(TextView) findViewById(R.id.activity_class_user_empty);
	}
	@Override
	public void onClick(View v) {
		if(v==actionBarleftBtn)
		{
			// Only without "gid" does back return a result. With "gid" nothing is set, so the
			// caller gets the default RESULT_CANCELED. For selected uids "a" and "b" the extras
			// are uids='["a","b"]' and number=2; with no selection they are "[]" and 0.
			if(!getIntent().hasExtra("gid"))
			{
				if(dbHelper==null){
					dbHelper=new DBHelper(ClassUserInfoActivity.this);
				}
				List<User> users=dbHelper.getSelectedUsers();
				JSONArray uids=new JSONArray();
				if(users!=null && users.size()>0){
					for(User user:users){
						uids.put(user.getUid());
					}
				}
				Intent mIntent=new Intent();
				mIntent.putExtra("uids", uids.toString());
				mIntent.putExtra("number", uids.length());
				setResult(Activity.RESULT_OK, mIntent);
			}
			myfinish();
		}
		else if(v==rightBtn){
			//提交选中的学生信息
			if(dbHelper==null){
				dbHelper=new DBHelper(ClassUserInfoActivity.this);
			}
			List<User> users=dbHelper.getSelectedUsers();
			JSONArray uids=new JSONArray();
			if(users!=null && users.size()>0){
				if(users!=null && users.size()>0){
					for(User user:users){
						uids.put(user.getUid());
					}
				}
			}
			// The selection goes out as a JSON array string plus its length, and the activity
			// finishes only after the server confirms.
			CommitUsers(uids.toString(),uids.length());
		}
	}

	private void setData(List<User> users) {
		// Returns early once the activity is finishing, because myfinish has already nulled the
		// views and the adapter.
		if (ClassUserInfoActivity.this == null
				|| ClassUserInfoActivity.this.isFinishing()) {
			return;
		}
		if (users != null && users.size() > 0) {
			emptyTextView.setVisibility(View.GONE);
			userListView.setVisibility(View.VISIBLE);
			// The adapter is built once. Later calls hand the new list to changeData, so the
			// ListView keeps the same adapter.
			if (infoAdapter == null) {
				infoAdapter = new ClassUserInfoAdapter(this, users,1,dbHelper,null);
				userListView.setAdapter(infoAdapter);
			} else {
				infoAdapter.changeData(users, 1, dbHelper, null);
			}
		} else {
			emptyTextView.setVisibility(View.VISIBLE);
			userListView.setVisibility(View.GONE);
		}
	}
	/**
	 * The dialog is dismissed before finish so it is not left attached to a finished window. The
	 * slide animation runs after finish.
	 */
	private void myfinish(){
		if(pdialog!=null && pdialog.isShowing()){
			pdialog.dismiss();
		}
		pdialog=null;
		actionbar=null;
		rightBtn=null;
		actionBarleftBtn=null;
		titleText=null;
		searchEdit=null;
		userListView=null;
		infoAdapter=null;
		searchLayout=null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	/**
	 * The query runs on a RequestExecutor thread, and the result is posted back with runOnUiThread
	 * because setData touches views.
	 */
	private void searchStudent(final String name){
		if(name!=null){
			RequestExecutor.doAsync(new Runnable() {
				
				@Override
				public void run() {
					// A missing helper is created on the worker thread and stored so later calls
					// reuse it.
					DBHelper helper=dbHelper;
					if(helper==null){
						helper=new DBHelper(ClassUserInfoActivity.this);
						dbHelper=helper;
					}
					final List<User>users;
					// An empty query lists every cached user instead of searching.
					if(name==null || name.isEmpty()){
						users=helper.getALllUser();
					}else{
						users=helper.searchUsers(name);
					}
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							setData(users);
						}
					});
				}
			});
		}
	}
	private void getAllStudent()
	{
		// Without a connection nothing is requested and no message is shown, so the list stays
		// empty.
		if(MyApplication.getInstance().checkNetworkConnection()){
			handler.sendEmptyMessage(SHOW_DIALOG);
			/*********************   post    *******************/
			Map<String, String> form = new HashMap<String, String>();
			form.put("appKey", "YOUR_APP_KEY");  //公共参数
			form.put("v", ConfigInfo.apk_version_v);  //公共参数	
			form.put("method",ConfigInfo.findGroupUserMethod());  //公共参数
			form.put("uid",MyApplication.getInstance().getUserData().getUser().getUid());//公共参数
			// The "cid" extra scopes the query. "gid" is sent as an empty string when absent so
			// the key is always present.
			form.put("cid", getIntent().getStringExtra("cid"));
			if(getIntent().hasExtra("gid"))
				form.put("gid", getIntent().getStringExtra("gid"));
			else
				form.put("gid", "");
			form.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
			// The signature covers every field put so far. "sign" is added afterwards, so it is
			// not part of its own input.
			String sign=SignUtils.sign(form, Arrays.asList(new String[]{"password"}), "YOUR_APP_SECRET");
			form.put("sign",sign);  //公共参数
			System.out.println(ConfigInfo.SERVER_URL);		
			VolleyStringUtil jsonRequest = new VolleyStringUtil(ConfigInfo.SERVER_URL,
					new  Response.Listener<String>(){
						@Override
						public void onResponse(String response) {
							System.out.println("reponse:"+response);
							// A blank response skips parsing but still reaches the dismiss below,
							// so the dialog never stays up.
							if(response!=null && !response.trim().equals("")){
							List<User> users=JsonUtils.createJsonToListBean(response, User.class);
								if(users!=null){
									//存入数据库
									if(dbHelper==null){
										dbHelper=new DBHelper(ClassUserInfoActivity.this);
									}
									// Fetched users are saved so that the next launch can be
									// served from the cache.
									dbHelper.addAllUser(users);
									//刷新UI
									setData(users);
								}
							}
							handler.sendEmptyMessage(DISMISS_DIALOG);
						}
					},new Response.ErrorListener(){
						@Override
						public void onErrorResponse(VolleyError arg0) {
							System.out.println("sorry,Error");
							handler.sendEmptyMessage(DISMISS_DIALOG);
							// The toast is skipped once the activity is finishing.
							if(!isFinishing()){
								MyToastInfo.ShowToast(ClassUserInfoActivity.this, "获取学生列表失败，请稍后重试");
							}
						}
				}, form);
					MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		    }
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Sends the selected uids for the current "gid" with type "inner" as a signed POST. The
	 * boolean reply decides whether the screen closes with a result.
	 */
	private void CommitUsers(final String uids,final int number)
	{
		if(MyApplication.getInstance().checkNetworkConnection()){
			handler.sendEmptyMessage(SHOW_DIALOG);
			/*********************   post    *******************/
			Map<String, String> form = new HashMap<String, String>();
			form.put("appKey", "YOUR_APP_KEY");  //公共参数
			form.put("v", ConfigInfo.apk_version_v);  //公共参数	
			form.put("method",ConfigInfo.findCreateGroupMethod());  //公共参数
			form.put("uids", uids);
			// Reached only from the submit button, which initdata shows only when "gid" exists.
			form.put("gid",getIntent().getStringExtra("gid"));
			form.put("type", "inner");
			form.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
			String sign=SignUtils.sign(form, Arrays.asList(new String[]{"password"}), "YOUR_APP_SECRET");
			form.put("sign",sign);  //公共参数
			System.out.println(ConfigInfo.SERVER_URL);		
			VolleyBooleanUtil jsonRequest = new VolleyBooleanUtil(ConfigInfo.SERVER_URL,
					new  Response.Listener<Boolean>(){
						@Override
						public void onResponse(Boolean response) {
							System.out.println("reponse:"+response);
							handler.sendEmptyMessage(DISMISS_DIALOG);
							// True returns the same uids string and count that were sent. False
							// leaves the screen open with the selection intact.
							if(response){
								Intent mIntent=new Intent();
								mIntent.putExtra("number", number);
								mIntent.putExtra("uids", uids);
								setResult(RESULT_OK,mIntent);
								myfinish();
							}else{
								MyToastInfo.ShowToast(ClassUserInfoActivity.this, "请求失败，请重试!");
							}
						}
					},new Response.ErrorListener(){
						@Override
						public void onErrorResponse(VolleyError arg0) {
							System.out.println("sorry,Error");
							// A transport error closes the dialog, shows a toast and leaves the screen open.
							handler.sendEmptyMessage(DISMISS_DIALOG);
							MyToastInfo.ShowToast(ClassUserInfoActivity.this, "请求失败，请重试!");
						}
				}, form);
					MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		    }
		else{
			// Unlike getAllStudent, a missing connection here is reported to the user.
			MyToastInfo.ShowToast(ClassUserInfoActivity.this, "请连网后再进行处理");
		}
	}
	/**
	 * Created during field initialization on the UI thread, so handleMessage runs there and can
	 * safely touch the dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_DIALOG:
				// Messages that arrive after finishing are dropped instead of touching a closing
				// window.
				if (ClassUserInfoActivity.this == null
						|| ClassUserInfoActivity.this.isFinishing()) {
					return;
				}
				// pdialog is null after myfinish, so a late SHOW_DIALOG does nothing.
				if (pdialog == null) {
					return;
				}
				if (!pdialog.isShowing()) {
					pdialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (ClassUserInfoActivity.this == null
						|| ClassUserInfoActivity.this.isFinishing()) {
					return;
				}
				if (pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
				break;

			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// In the "gid" mode the cache is dropped when the screen is destroyed, creating a helper
		// first if none exists. The field is then cleared.
		if(getIntent().hasExtra("gid")){
			if(dbHelper==null)
				dbHelper=new DBHelper(ClassUserInfoActivity.this);
			dbHelper.dropTable();
			dbHelper=null;
		}
	}
	
	/**
	 * Returns the class id passed by the caller, or null when the Intent has no "cid" extra.
	 */
	public String getCid() {
		return getIntent().getStringExtra("cid");
	}
}
