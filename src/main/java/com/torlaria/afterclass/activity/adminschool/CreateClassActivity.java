/*
 * Lets a user create a school class or, when launched with a "cid" extra, edit or dissolve an
 * existing one. initview binds the views, initData fills the form from intent extras and wires
 * clicks, and onResume builds the grade list and icon grid adapters. Picking a row stores the
 * grade index or the icon in a view tag, and saving reads those tags. A built-in icon is first
 * written to a JPEG and uploaded on a background thread, and the returned path is sent with the
 * class fields in a signed Volley request; an existing icon path is sent directly. A Handler shows
 * and hides the shared progress dialog, and a successful save or dissolve finishes the screen.
 */
package com.torlaria.afterclass.activity.adminschool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.network.HttpConnecter;
import com.torlaria.afterclass.network.RequestExecutor;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyBooleanUtil;
import com.torlaria.afterclass.util.APPUtil;
import com.torlaria.afterclass.util.BitmapUtil;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.CircleImageView;
import com.torlaria.afterclass.view.CustomProgressDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * View tags carry the form state: gradeText holds the zero-based grade index, and icon holds
 * either an Integer drawable id for a built-in pick or a String server path for an existing icon.
 */
public class CreateClassActivity extends Activity implements OnClickListener{
	
	private CustomProgressDialog pdialog=null;
	private Dialog dialog=null;
	
	private RelativeLayout actionbar=null;
	private Button actionBarleftBtn=null;
	private TextView titleText=null;
	private LinearLayout searchLayout=null;
	private ArrayAdapter<String> adapter=null;
	private MyGridAdapter gridAdapter=null;
	
	private Button rightBtn=null;
    private TextView iconText=null;
    private EditText nameEdit=null;
    private TextView gradeText=null;
    private ListView gradeListView=null;
    private GridView iconGridView=null;
    private CircleImageView icon=null;
    private Button dissolveBtn=null;
    private TextView inviteCode=null;
    
    private DisplayImageOptions options;
    
    /**
     * Message codes for the handler below: SHOW_DIALOG and DISMISS_DIALOG drive the progress
     * dialog, and the other two show a toast before dismissing it.
     */
    private final int SHOW_DIALOG=0;
	private final int DISMISS_DIALOG=1;
	private final int INT_GET_INFO_FAILED=2;
    private final int INT_TIME_OUT=4;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.activity_create_class_layout);
	   // initview must run before initData and addListener, since both use the views it looks up.
	   initview();
	   initData();
	   
	   addListener();
    }
    
	private void addListener() {
		
		gradeListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position is kept as the tag so that onClick can send position+1 as the
				// grade; tapping the third row stores 2 and saves grade 3.
				gradeText.setText("所属年级： "+getResources().getStringArray(R.array.grade)[position]);
				gradeText.setTag(position);
				gradeListView.setVisibility(View.GONE);
			}

		});
		
		
		iconGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				icon.setVisibility(View.VISIBLE);
				iconText.setVisibility(View.GONE);
				if(parent.getAdapter()!=null){
					icon.setVisibility(View.VISIBLE);
					iconText.setVisibility(View.GONE);
					// The tag gets the Integer resource id, which onClick reads as a built-in icon
					// that must be uploaded; this replaces any String path loaded for an existing
					// class.
					icon.setTag((Integer)((MyGridAdapter)parent.getAdapter()).getItem(position));
					icon.setImageResource((Integer)((MyGridAdapter)parent.getAdapter()).getItem(position));
					iconGridView.setVisibility(View.GONE);
				}
			}

		});
		
		
	}

	private void initData() {
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.ic_launcher)
		.showImageOnFail(R.drawable.ic_launcher)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(true)
		.build();
        
    	// The "cid" extra selects edit mode; the code, grade, name and icon extras are read only
    	// in this branch.
    	if(getIntent().hasExtra("cid")){
    		titleText.setText("编辑班级信息");
    		dissolveBtn.setVisibility(View.VISIBLE);
    		inviteCode.setVisibility(View.VISIBLE);
    		inviteCode.setText("班级邀请码："+getIntent().getStringExtra("code"));
    		// The intent grade is one-based and defaults to 1, so it is shifted to the zero-based
    		// array index; grade 4 selects element 3 and stores tag 3. The grade must lie between
    		// 1 and the length of the grade array.
    		int grade=getIntent().getIntExtra("grade", 1);
    		gradeText.setText("所属年级： "+getResources().getStringArray(R.array.grade)[grade-1]);
    		gradeText.setTag(grade-1);
    		nameEdit.setText(getIntent().getStringExtra("name"));
    		String iconpath=getIntent().getStringExtra("icon");
    		if(iconpath!=null&&!iconpath.trim().isEmpty()){
    			icon.setVisibility(View.VISIBLE);
        		iconText.setVisibility(View.GONE);
        		// The extra holds a path relative to the resource server, so the base URL is
        		// prepended for display only.
        		iconpath=ConfigInfo.RESOURCE_BASE_URL+iconpath.trim();
        		ImageLoader.getInstance().displayImage(iconpath, icon,options,new SimpleImageLoadingListener(){
        			
        			@Override
        			public void onLoadingFailed(String imageUri, View view,
        					FailReason failReason) {
        				super.onLoadingFailed(imageUri, view, failReason);
        				// On failure the icon is hidden, so a later save asks for an icon again
        				// instead of reusing the old path.
        				CreateClassActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								icon.setVisibility(View.GONE);
				        		iconText.setVisibility(View.VISIBLE);
								
				        		MyToastInfo.ShowToast(CreateClassActivity.this, "头像加载失败");
							}
						});
        			}

        			@Override
        			public void onLoadingComplete(String imageUri, View view,
        					Bitmap loadedImage) {
        				super.onLoadingComplete(imageUri, view, loadedImage);
        				// The tag is set to the raw relative path from the intent, not the full
        				// URL, so an unchanged icon is saved back in the form the server gave.
        				// Until loading completes the tag stays null, and pressing save in that
        				// window shows the choose-icon toast.
        				icon.setTag(getIntent().getStringExtra("icon"));
        			}
        			
        		});
    		}else{
    			icon.setVisibility(View.GONE);
        		iconText.setVisibility(View.VISIBLE);
    		}
    	}else{
    		titleText.setText("创建新班级");
    		dissolveBtn.setVisibility(View.GONE);
    		inviteCode.setVisibility(View.GONE);
    		icon.setVisibility(View.GONE);
    		iconText.setVisibility(View.VISIBLE);
    	}
    	titleText.setVisibility(View.VISIBLE);
    	searchLayout.setVisibility(View.GONE);
    	
    	rightBtn.setVisibility(View.VISIBLE);
    	
    	reSetLeftDrawable(R.drawable.back_bg);
		actionBarleftBtn.setText("");
		rightBtn.setText("保存");
		
		actionBarleftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		iconText.setOnClickListener(this);
		gradeText.setOnClickListener(this);
		dissolveBtn.setOnClickListener(this);
		
		// Both pickers start hidden; onClick shows at most one at a time.
		gradeListView.setVisibility(View.GONE);
		icon.setOnClickListener(this);
		iconGridView.setVisibility(View.GONE);
		
	}

	private void initview() {
		actionbar=(RelativeLayout) findViewById(R.id.afterhomework_createclass_actionbar);
		
		rightBtn=(Button) actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn=(Button) actionbar.findViewById(R.id.action_bar_left_btn);
		titleText=(TextView) actionbar.findViewById(R.id.action_bar_title_text);
		searchLayout=(LinearLayout) actionbar.findViewById(R.id.action_bar_edit_layout);
		
		
		nameEdit=(EditText) findViewById(R.id.afterhomework_createclass_edit_name);
		gradeText=(TextView) findViewById(R.id.afterhomework_createclass_add_grade);
		gradeListView=(ListView) findViewById(R.id.afterhomework_createclass_grade_list);
		iconGridView=(GridView) findViewById(R.id.afterhomework_createclass_icon_grade);
		
		iconText=(TextView) findViewById(R.id.afterhomework_createclass_add_icon);
		icon=(CircleImageView) findViewById(R.id.afterhomework_createclass_icon);
		dissolveBtn=(Button) findViewById(R.id.afterhomework_createclass_dissolve_btn);
	    inviteCode=(TextView) findViewById(R.id.afterhomework_createclass_invite_code);
	}
	
	private void reSetLeftDrawable(int rid){
		// setCompoundDrawables draws nothing without bounds, so the drawable's minimum size is set
		// as its bounds first.
		Drawable leftDrawable=getResources().getDrawable(rid);
		leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
		actionBarleftBtn.setCompoundDrawables(leftDrawable, null, null, null);
	}
    
	@Override
	public void onClick(View v) {
		// Checks run in the order network, grade, name, icon, and the first that fails shows its
		// toast and stops the save.
		if(v==rightBtn){
			if(MyApplication.getInstance().checkNetworkConnection()){
				if(gradeText.getTag()!=null){
					final int grade=(Integer)gradeText.getTag()+1;
					if(nameEdit.getText()!=null&& !nameEdit.getText().toString().trim().isEmpty()){
						final String name=nameEdit.getText().toString().trim();
						if(icon.getVisibility()==View.VISIBLE&&icon.getTag()!=null){
							if(icon.getTag() instanceof Integer){
								// A built-in icon was picked: save it to a file and upload it first
								final int rid=(Integer)icon.getTag();
								// Decoding, writing and uploading block, so they run through
								// RequestExecutor; the dialog is driven through the handler
								// because this runnable is not on the UI thread.
								RequestExecutor.doAsync(new Runnable() {
									
									@Override
									public void run() {
										handler.sendEmptyMessage(SHOW_DIALOG);
										Bitmap bitmap=BitmapFactory.decodeResource(getResources(), rid);
										// Each save writes to the same classicon.jpg under the
										// teacher photo directory, replacing any earlier one.
										String path=GlobalPar.getTeacherPhoto()+"classicon.jpg";
										BitmapUtil.saveBitmapToPic(bitmap, path);
										
										if(bitmap!=null&& !bitmap.isRecycled()){
											bitmap.recycle();
										}
										uploadFile(path, name, grade);
										handler.sendEmptyMessage(DISMISS_DIALOG);
									}
								});
							}else if(icon.getTag() instanceof String){
								String path=(String)icon.getTag();
								CreateClassJSONByVolley(name,grade,path);
							}
						}else {
							MyToastInfo.ShowToast(this, "请选择班级icon");
						}
					}else{
						MyToastInfo.ShowToast(this, "请输入班级名称");
					}
				}else{
					MyToastInfo.ShowToast(this, "请选择年级");
				}
			}else{
				MyToastInfo.ShowToast(this, "请连网后再请求");
			}
		}else if(v==actionBarleftBtn){
			myfinish();
		}else if(v==iconText){
			iconGridView.setVisibility(View.VISIBLE);
			gradeListView.setVisibility(View.GONE);
		}else if(v==icon){
			iconGridView.setVisibility(View.VISIBLE);
			gradeListView.setVisibility(View.GONE);
		}else if(v==gradeText){
			iconGridView.setVisibility(View.GONE);
			gradeListView.setVisibility(View.VISIBLE);
		}else if(v==dissolveBtn){
			showTipsDialog();
		}
	}

	private void myfinish(){
		// Dismisses the progress dialog before finishing so it is not left showing on a finishing
		// window, then drops view references and plays the slide-out animation.
		if(pdialog!=null&&pdialog.isShowing()){
			pdialog.dismiss();
		}
		pdialog=null;
    	
    	actionbar=null;
    	actionBarleftBtn=null;
    	titleText=null;
    	searchLayout=null;
    	 
    	rightBtn=null;
	    iconText=null;
	    nameEdit=null;
	    gradeText=null;
	    gradeListView=null;
	    iconGridView=null;
	    icon=null;
		finish();
	    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	    System.gc();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	   	// Back and menu keys are consumed, so the screen is left only through the left action-bar
	   	// button or a successful request.
	   	if(keyCode==KeyEvent.KEYCODE_BACK || keyCode==KeyEvent.KEYCODE_MENU){
	   		return true;
	   	}else {
	   		return super.onKeyDown(keyCode, event);
	   	}
    }
	
	/**
	 * Runs on every resume; the null checks make each adapter get created once, so later resumes
	 * keep the existing adapters.
	 */
	private void bundData() {
		if(adapter==null){
			adapter=new ArrayAdapter<String>(this, R.layout.activity_create_class_grade_item,getResources().getStringArray(R.array.grade));
			gradeListView.setAdapter(adapter);
		}
		
		
		// The four built-in icons offered in the grid; the picked one's resource id becomes the
		// icon tag.
		if(ridList==null||ridList.size()==0){
			ridList=new ArrayList<Integer>();
			ridList.add(R.drawable.grad_1);
			ridList.add(R.drawable.grad_2);
			ridList.add(R.drawable.grad_3);
			ridList.add(R.drawable.grad_4);
		}
		
		
		if(gridAdapter==null){
			gridAdapter=new MyGridAdapter(this, ridList);
			iconGridView.setAdapter(gridAdapter);
		}
		
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		bundData();
	}
    
    private List<Integer> ridList=null;
    
    /**
     * Grid adapter over drawable resource ids; getItem returns the id as an Integer, which the
     * grid click handler casts.
     */
    class MyGridAdapter extends BaseAdapter{

    	private List<Integer> drawableList=null;
		private LayoutInflater mInflater;
		private Context mContext;
		
		public MyGridAdapter(Context con,List<Integer> ridlist){
			mContext=con;
			drawableList=ridlist;
			mInflater=LayoutInflater.from(con);
		}
		
		@Override
		public int getCount() {
			return drawableList==null?0:drawableList.size();
		}

		@Override
		public Object getItem(int position) {
			return drawableList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewTag viewTag;
			// Rows are recycled through a holder stored in the view tag, so findViewById runs only
			// when a new row is inflated.
			if(convertView==null){
				viewTag=new ItemViewTag();
				convertView = mInflater.inflate(R.layout.activity_create_class_icon_item, null);
				viewTag.mIcon = (CircleImageView) convertView.findViewById(R.id.afterhomework_createclass_icon_info);
				convertView.setTag(viewTag);
			}else{
				viewTag=(ItemViewTag) convertView.getTag();
			} 
			// The size check leaves a recycled row showing its previous image if the position is
			// past the end of the list.
			if(drawableList!=null&&drawableList.size()>position){
				viewTag.mIcon.setImageResource(drawableList.get(position));
			}
			return convertView;
		}
		
		
		class ItemViewTag{
			protected CircleImageView mIcon;
		}
    	
    }
    
    /**
     * Builds the save form; one method serves both create and edit, which differ only in the cid
     * field.
     */
    private void CreateClassJSONByVolley(String name,int grade,String icon) {
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String, String> form = new HashMap<String, String>();
		form.put("appKey", "YOUR_APP_KEY");
		form.put("v", ConfigInfo.apk_version_v);
		form.put("method", ConfigInfo.findCreateClassMethod());
		form.put("createUid", MyApplication.getInstance().getUserData().getUser().getUid() );
		// An empty cid is sent when creating; in edit mode the intent's cid is sent.
		if(getIntent().hasExtra("cid")){
			form.put("cid", getIntent().getStringExtra("cid"));
		}else{
			form.put("cid", "");
		}
		form.put("cname", name);
		form.put("grade", ""+grade);
		form.put("sid", getIntent().getStringExtra("sid"));
		form.put("icon", icon);
		form.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
		// The signature is computed over the form as built so far and added as the last field.
		String sign = SignUtils.sign(form, Arrays.asList("password"), "YOUR_APP_SECRET");
		form.put("sign", sign);
		System.out.println(ConfigInfo.SERVER_URL);
		VolleyBooleanUtil jsonRequest = new VolleyBooleanUtil(ConfigInfo.SERVER_URL,
				new Response.Listener<Boolean>() {
					@Override
					public void onResponse(Boolean response) {
						System.out.println("reponse:"+response);
						// Only a true response finishes the screen; a false one just hides the
						// dialog with no message, leaving the form open for another try.
						if(response){
							myfinish();
						}
						handler.sendEmptyMessage(DISMISS_DIALOG);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						System.out.println("sorry,Error");
						  handler.sendEmptyMessage(DISMISS_DIALOG);
						  MyToastInfo.ShowToast(CreateClassActivity.this, "请求失败，请重试!");
					}
				}, form);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
    
    
    /**
     * Sends the dissolve request. Unlike save, it sends only the class and school ids with the
     * session, and it shows a toast when the server answers false.
     */
    private void ExitClassJSONByVolley() {
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String, String> form = new HashMap<String, String>();
		form.put("appKey", "YOUR_APP_KEY");
		form.put("v", ConfigInfo.apk_version_v);
		form.put("method", ConfigInfo.findRemoveClassMethod());
		form.put("cid", getIntent().getStringExtra("cid"));
		form.put("sid", getIntent().getStringExtra("sid"));
		form.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
		String sign = SignUtils.sign(form, Arrays.asList("password"), "YOUR_APP_SECRET");
		form.put("sign", sign);
		System.out.println(ConfigInfo.SERVER_URL);
		VolleyBooleanUtil jsonRequest = new VolleyBooleanUtil(ConfigInfo.SERVER_URL,
				new Response.Listener<Boolean>() {
					@Override
					public void onResponse(Boolean response) {
						System.out.println("reponse:"+response);
						handler.sendEmptyMessage(DISMISS_DIALOG);
						if(response){
							myfinish();
						}else{
							MyToastInfo.ShowToast(CreateClassActivity.this, "请求失败，请重试!");
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						System.out.println("sorry,Error");
						  handler.sendEmptyMessage(DISMISS_DIALOG);
						  MyToastInfo.ShowToast(CreateClassActivity.this, "请求失败，请重试!");
					}
				}, form);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

    // Uploads the icon file, then saves the class with the uploaded icon path
    private void uploadFile(String path,String name,int grade){
    	// Runs on the background thread started in onClick; if the file was not written, nothing
    	// is uploaded or saved.
    	File photoFile=new File(path);
    	if(photoFile!=null&&photoFile.exists()){
    		List<File> files=new ArrayList<File>();
    		files.add(photoFile);
    		ArrayList<NameValuePair> formparams=new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("sessionId", MyApplication.getInstance().getUserData().getSessionId()));
			
			String response=null;
			// When the configured upload URL is null or blank, it is taken from stored user data
			// under "upload" and kept in the static field for later calls.
			if(ConfigInfo.UPLOAD_ANSWER==null||ConfigInfo.UPLOAD_ANSWER.trim().equals("")){
				ConfigInfo.UPLOAD_ANSWER=APPUtil.getUserDataStr(this, "upload");
			}
			
			
			try {
				response=HttpConnecter.post2(ConfigInfo.UPLOAD_ANSWER,formparams,files,null,false);
				
				// A null or blank body, or one containing "failure", counts as failure and no save
				// request follows.
				if(response!=null&&!response.trim().equals("")&&!response.trim().contains("failure")){
					JSONObject json=new JSONObject(response);
					if(files.size()>0){
						// The server path for the single uploaded file is read from the content0
						// key and becomes the icon path saved with the class.
						String key="content0";
						String value=JsonUtils.getStringValue(json, key);
						if(value!=null&& !value.trim().isEmpty()){
							CreateClassJSONByVolley(name, grade, value);
						}
					}
				}
			} catch (Exception e) {
				
			}
			
    	}
    }
    
    
    
	/**
	 * Created on the activity's thread, so it handles messages on the main looper; messages that
	 * arrive after the activity starts finishing are ignored.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(CreateClassActivity.this!=null&&!CreateClassActivity.this.isFinishing()){
				switch (msg.what) {
					case SHOW_DIALOG:
						if(CreateClassActivity.this!=null&&!CreateClassActivity.this.isFinishing()){
							// The progress dialog is created lazily and made non-cancelable while
							// a request runs; myfinish nulls it, so a later show builds a new one.
							if(pdialog==null){
								pdialog=new CustomProgressDialog(CreateClassActivity.this);
								pdialog.setCanceledOnTouchOutside(false);
								pdialog.setCancelable(false);
							}
							if(pdialog!=null&& !pdialog.isShowing()){
								pdialog.show();
							}
						}
						break;
					case DISMISS_DIALOG:
					    if(CreateClassActivity.this!=null&&!CreateClassActivity.this.isFinishing()){
					    	if(pdialog!=null&&pdialog.isShowing()){
					    		pdialog.dismiss();
					    	}
					    }
						break;
					case INT_GET_INFO_FAILED:
						//提示获取数据失败！！
						MyToastInfo.ShowToast(CreateClassActivity.this, "无法获取数据");
						// Failure cases post DISMISS_DIALOG instead of dismissing directly, so
						// dismissal goes through the same finishing check.
						handler.sendEmptyMessage(DISMISS_DIALOG);
						break;
					case INT_TIME_OUT:
						MyToastInfo.ShowToast(CreateClassActivity.this, "连接超时!");
						handler.sendEmptyMessage(DISMISS_DIALOG);
						break;
					default:
						break;
				}
			}
		}
	};

	/**
	 * Reuses one Dialog instance and resets its content view on each call, asking for confirmation
	 * before the class is dissolved.
	 */
	public void showTipsDialog(){
    	if(dialog==null){
    		dialog=new Dialog(this);
    	}
    	dialog.setContentView(R.layout.dialog_offdata_layout);
    	
    	dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    	dialog.setCancelable(false);
    	dialog.setCanceledOnTouchOutside(false);
    	dialog.show();
    	TextView dialogtitleText=(TextView) dialog.findViewById(R.id.dialog_offdata_title);
    	TextView contentText=(TextView) dialog.findViewById(R.id.dialog_offdata_content);
    	
    	Button commitBtn=(Button) dialog.findViewById(R.id.dialog_offdata_commit_btn);
    	Button cancelBtn=(Button) dialog.findViewById(R.id.dialog_offdata_cancel_btn);
    	
    	ProgressBar bar=(ProgressBar) dialog.findViewById(R.id.activity_offdata_progressbar);
    	View lineView=(View) dialog.findViewById(R.id.dialog_offdata_divider_line);
    	dialogtitleText.setText("提示");
    	
    	String content="您确认要解散该班级吗？";
    	dialog.setCanceledOnTouchOutside(false);
    	cancelBtn.setVisibility(View.VISIBLE);
    	commitBtn.setVisibility(View.VISIBLE);
    	lineView.setVisibility(View.VISIBLE);
    	
    	cancelBtn.setText("取消");
    	commitBtn.setText("确认");
    	
    	contentText.setText(content);
    	
    	contentText.setVisibility(View.VISIBLE);
    	// The progress bar from the shared layout is hidden but still takes its space.
    	bar.setVisibility(View.INVISIBLE);
    	cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(dialog!=null){
					dialog.dismiss();
				}
			}
		});
    	commitBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  if(dialog!=null){
					 dialog.dismiss();
				  }
				  // The dialog closes before the network check, so both cancelling and being
				  // offline return to the form; the dissolve request runs only with a connection.
				  if(MyApplication.getInstance().checkNetworkConnection()){
					  ExitClassJSONByVolley();
				  }else{
					  MyToastInfo.ShowToast(CreateClassActivity.this, "请连网后再解散班级");
				  }
			}
		});
    }

}
