/*
 * Runs the teacher settings screen. It shows the signed-in user's name, classes, gender and
 * avatar, and lets the user change the notification-sound and correction-type settings, which go
 * both to static fields on MyApplication and to user preferences. While the screen is resumed, a
 * Timer polls the server every 10 seconds for a notice, shows it in a sliding banner and posts a
 * system notification; onPause stops the polling. The version row and the offline-data row each
 * start a multi-step flow driven by a callback object (appUpdateCb, downloadCallback). Tapping the
 * avatar runs camera, then crop, then a background upload and an icon update, with handler
 * messages showing and hiding the progress dialog.
 */
package com.torlaria.afterclass.activity.teacher;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.log.LogDebugger;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.NotifyData;
import com.torlaria.afterclass.model.OffLineData;
import com.torlaria.afterclass.model.UserClass;
import com.torlaria.afterclass.model.UserData;
import com.torlaria.afterclass.network.HttpConnecter;
import com.torlaria.afterclass.network.RequestExecutor;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyUtil;
import com.torlaria.afterclass.util.APPUtil;
import com.torlaria.afterclass.util.AnimationUtil;
import com.torlaria.afterclass.util.DownloadManager;
import com.torlaria.afterclass.util.FileCache;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.util.UpdateManager;
import com.torlaria.afterclass.view.CustomProgressDialog;
import com.torlaria.afterclass.view.WiperSwitch;
import com.torlaria.afterclass.view.WiperSwitch.OnChangedListener;
import com.torlaria.afterclass.view.WiperSwitch.OnClicklistener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Handles clicks for the back button, avatar, offline-data row and exit button itself, switching
 * on the view id; the other views get their own anonymous listeners in addListener.
 */
public class TSettingActivity extends Activity implements OnClickListener {

	// 加载数据时的样式
	private CustomProgressDialog pdialog = null;

	/** ActionBar **/
	private RelativeLayout actionbar = null;
	/**
	 * Action-bar child views, looked up inside the actionbar layout in initview and set up in
	 * initData.
	 */
	private Button actionBarleftBtn = null;
	private TextView titleText = null;
	private LinearLayout searchLayout = null;
	private Button rightBtn = null;

	// 声音开关
	private WiperSwitch wiperSwitch = null;
	// 退出登录按钮
	private Button exitBtn = null;
	private TextView nameTextView = null;
	private TextView numTextView = null;
	private ImageView userIcon = null;
	private RadioGroup group = null;
	private TextView sexTextView = null;
	private TextView notifyText = null;
	/**
	 * Created lazily in startTimerTask and set back to null in stopTimerTask, so each resume
	 * builds a new pair; a java.util.Timer cannot take new tasks once cancelled.
	 */
	private Timer timer = null;
	private TimerTask task = null;
	/**
	 * Filled from the package's versionName in initData. It stays empty if that lookup fails, and
	 * is used by checkUpdate and by the update prompt text.
	 */
	private String curVersionStr = "";
	private RelativeLayout versionLayout = null;
	private RelativeLayout offDataLayout = null;
	private TextView versionUpdateText = null;
	private TextView versionText = null;
	// 更新信息
	private ProgressBar bar = null;
	/**
	 * Progress dialog for the APK download. showProgressbarDialog replaces it, the retry dialog
	 * shows it again, and myfinish dismisses it before finishing.
	 */
	private Dialog updateDialog = null;
	/**
	 * A new instance is made on each tap of the version row and bound to appUpdateCb; the prompt,
	 * retry and callback code all act on whichever instance is current.
	 */
	private UpdateManager updateMan = null;
	private NotificationManager mNotificationManager = null;
	private NotificationCompat.Builder mBuilder = null;
	private TranslateAnimation showTranslate = null;
	private TranslateAnimation hideTranslate = null;
    /**
     * Handler message codes. SHOW_DIALOG and REQUEST_CODE_TAKE_PHOTO are both 0 but never meet,
     * since one is a Message.what and the other an activity request code.
     */
    private final int INT_HIDE_NOTIFY = 1001;
    private final int DISMISS_DIALOG = -1;
    private final int SHOW_DIALOG = 0;
    private final int REQUEST_CODE_TAKE_PHOTO = 0;// 头像拍照code
	private final int REQUEST_CODE_CLIP_PHOTO = 1;// 头像剪切code
    /**
     * Set by takePhoto. The camera writes the photo here, the crop overwrites the same file, and
     * that file is then decoded and uploaded; results are ignored while it is null.
     */
    private File mOutputFile;
	/**
	 * One instance per offline download, made in showOffLineDialog. The offline dialog's dismiss
	 * listener cancels it and sets it to null, so callbacks check for null before using it.
	 */
	private DownloadManager downloadManager = null;

	// 离线数据对话框
	private Dialog dialog = null;
	/**
	 * Views of the offline-data dialog, looked up again on every showOffLineDialog call and read
	 * by downloadCallback. Those callbacks therefore depend on the dialog having been shown at
	 * least once.
	 */
	private TextView dialogtitleText = null;
	private TextView contentText = null;
	private Button commitBtn = null;
	private Button cancelBtn = null;
	private ProgressBar offDataBar = null;
	private ProgressBar circleBar = null;
	private View lineView = null;

	// 头像
	private DisplayImageOptions options;// 加载图片

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registering with addAccountActivity lets the exit button close this screen too. initview
		// must run before initData and addListener, since both use the views it looks up.
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_tsetting_layout);
	    MyApplication.addAccountActivity(this);
	    // The only progress dialog behind SHOW_DIALOG and DISMISS_DIALOG; it is created once and
	    // not cancelable by an outside touch.
	    if (pdialog == null) {
			pdialog = new CustomProgressDialog(this);
			pdialog.setCanceledOnTouchOutside(false);
		}
	    initview();
		initData();
		addListener();
	}
	
	private void addListener(){
		// Only mirrors the reported state back onto the switch; persisting happens in the click
		// listener below.
		wiperSwitch.setOnChangedListener(new OnChangedListener() {
			@Override
			public void OnChanged(WiperSwitch wiperSwitch, boolean checkState) {
			   wiperSwitch.setChecked(checkState);
			}
		});
		// Toggles against the reported state and saves the result under "voice". Example: the
		// switch reports true, so it turns off, openVoice becomes false and false is saved;
		// createNotifyAction then posts silent notifications.
		wiperSwitch.setClicklistener(new OnClicklistener() {
			@Override
			public void OnClicklisetner2(WiperSwitch wiperSwitch,
					boolean checkState) {
			   if(checkState){
				   wiperSwitch.setChecked(false);
				   MyApplication.openVoice = false;
			   }else{
				   wiperSwitch.setChecked(true);
				   MyApplication.openVoice = true;
			   }
			 //保存配置信息
			   APPUtil.saveUserDataBoolean(TSettingActivity.this, "voice", MyApplication.openVoice);
			}
		});
		
		// The first radio button maps to 1 and any other to 2, saved under "correctType". onResume
		// calls group.check, which runs this listener again when the selection changes, so a
		// stored value other than 1 is saved back as 2.
		group.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == group.getChildAt(0).getId()){
					MyApplication.correctType = 1;
				}else{
					MyApplication.correctType = 2;
				}
				APPUtil.setUserIntPreferences(TSettingActivity.this, "correctType", MyApplication.correctType);
			}
		});
		
		// Tapping the notice banner leaves the screen the same way the action-bar back button
		// does.
		notifyText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				myfinish();
			    overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			    System.gc();
			}
		});
		
		// Skips the check and shows a toast when there is no network; otherwise the outcome comes
		// back through appUpdateCb.
		versionLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(MyApplication.getInstance().checkNetworkConnection()){
					checkApkVersion();
				}else{
					MyToastInfo.ShowToast(TSettingActivity.this, "请确认当前网络正常后再试!");
				}
			}
		});
	}
	
	private void initData() {
		// Turns the shared action bar into a titled back bar: the search box and right button are
		// hidden, and the left button shows only the back drawable.
		titleText.setText("设置");
		titleText.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.GONE);
		rightBtn.setVisibility(View.GONE);
		reSetLeftDrawable(R.drawable.back_bg);
		actionBarleftBtn.setText("");
		actionBarleftBtn.setOnClickListener(this);
		offDataLayout.setOnClickListener(this);
	    exitBtn.setOnClickListener(this);
		// The stored preference overrides the checked state that initview set by default.
		MyApplication.openVoice = APPUtil.getUserDataBoolean(this, "voice");
		wiperSwitch.setChecked(MyApplication.openVoice);
		// If the lookup fails, the error is logged, curVersionStr stays empty and the version
		// label keeps its layout text.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			curVersionStr = pInfo.versionName;
			versionText.setText("版本号：V " + curVersionStr);
		} catch (NameNotFoundException e) {
			Log.e("pakege", e.getMessage());
		}
		// Picks the gender drawable that the image loader shows for an empty URI or a failed load.
		int resId;
		// Only the exact string "M" counts as male. Any other value, including "m" or none, gets
		// the female icon.
		if ("M".equals(MyApplication.getInstance().getUserData().getUser().getGender())) {
		    resId = R.drawable.manicon;
		}else{
			resId = R.drawable.womanicon;
		}
		
		//检查更新
		String curVersion = curVersionStr;
		// Only sets the "更新" label, by comparing against the configured apk_version; no network is
		// used here.
		checkUpdate(curVersion);
		//头像加载
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(resId).showImageOnFail(resId)
		.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
		.build();//构建完成
		
		// A non-blank icon path is loaded from RESOURCE_BASE_URL plus the trimmed path; with no
		// path the gender drawable is set directly, without the loader.
		if (MyApplication.getInstance().getUserData().getUser().getIcon() != null
				&& !MyApplication.getInstance().getUserData().getUser().getIcon().trim().equals("")) {
			ImageLoader.getInstance().displayImage(
					ConfigInfo.RESOURCE_BASE_URL
							+ MyApplication.getInstance().getUserData().getUser().getIcon().trim(),
					userIcon, options, null);
		}else{
			if("M".equals(MyApplication.getInstance().getUserData().getUser().getGender())){
				userIcon.setImageResource(R.drawable.manicon);
			}else{
				userIcon.setImageResource(R.drawable.womanicon);
			}
		}
		// Any gender value other than exactly "M" is labelled female, matching the icon choice
		// above.
		if("M".equals(MyApplication.getInstance().getUserData().getUser().getGender())){
			sexTextView.setText("男");
		}else{
			sexTextView.setText("女");
		}
		
		userIcon.setOnClickListener(this);
		

	}
	
	private void initview(){
		actionbar = (RelativeLayout) findViewById(R.id.tsetting_actionbar);
		rightBtn = (Button) actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn = (Button) actionbar
				.findViewById(R.id.action_bar_left_btn);
		titleText = (TextView) actionbar.findViewById(R.id.action_bar_title_text);
		searchLayout = (LinearLayout) actionbar
				.findViewById(R.id.action_bar_edit_layout);
		exitBtn = (Button)findViewById(R.id.teacher_exit_btn);
		wiperSwitch = (WiperSwitch) findViewById(R.id.tsetting_voice_switch);
		versionUpdateText = (TextView)findViewById(R.id.setting_kehou_teacher_update);
		// Default state only; initData replaces it with the saved "voice" preference.
		wiperSwitch.setChecked(true);
		nameTextView = (TextView)findViewById(R.id.teacher_name);
		numTextView = (TextView)findViewById(R.id.teacher_class_name);
		group = (RadioGroup)findViewById(R.id.tsetting_correct_type);
		sexTextView = (TextView)findViewById(R.id.teacher_sex);
		versionLayout = (RelativeLayout)findViewById(R.id.teacher_version_layout);
		versionText = (TextView)findViewById(R.id.teacher_version);
		offDataLayout = (RelativeLayout)findViewById(R.id.setting_kehou_teacher_offdata_layout);
		// Assumes getUserData() and its user are non-null; initData and the request builders
		// assume the same.
		nameTextView.setText(MyApplication.getInstance().getUserData().getUser().getName());
		// Joins class names with "、" and strips the trailing separator. Example: classes A and B
		// build "A、B、", which becomes "A、B". With no classes the builder stays empty and the label
		// keeps its layout text.
		StringBuilder sb = new StringBuilder();
		if(MyApplication.getInstance().getUserClass()!=null)
		{
		for(UserClass userclass:MyApplication.getInstance().getUserClass())
		{	
			sb.append(userclass.getCname()+"、");
		}
		}
		String classStr = sb.toString();
		if(classStr!=null&&classStr.length()>0)
		{
		   classStr = classStr.substring(0, classStr.length()-1);
		   numTextView.setText(classStr);
		}
		// Looked up here, before initData and addListener attach listeners to these views.
		userIcon = (ImageView) findViewById(R.id.kehou_teacher_icon);
		notifyText = (TextView) findViewById(R.id.tsetting_notify);
	}
	
	
	/**
	 * 
	 * @param rid
	 *            左侧按钮图片的资源id
	 */
	private void reSetLeftDrawable(int rid) {
		// setCompoundDrawables draws nothing without bounds, so the bounds are set from the
		// drawable's minimum size first.
		Drawable leftDrawable = getResources().getDrawable(rid);
		leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(),
				leftDrawable.getMinimumHeight());
		actionBarleftBtn.setCompoundDrawables(leftDrawable, null, null, null);
	}

	/**
	 * Returning true consumes Back and Menu, so this screen is left only through the action-bar
	 * back button, the notice banner or the exit button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 禁用返回键和手机menu键
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Dismisses the update progress dialog first so no window is left on a finishing activity. The
	 * references are cleared before finish().
	 */
	private void myfinish() {
		if (updateDialog != null && updateDialog.isShowing()) {
			updateDialog.dismiss();
		}
		actionbar = null;
		actionBarleftBtn = null;
		titleText = null;
		searchLayout = null;
		wiperSwitch = null;
		finish();
	}

	@Override
	public void onClick(View v) {
		// Each case matches a view id that initData or initview registered with this listener.
		switch (v.getId()) {
		case R.id.action_bar_left_btn:
			myfinish();
			overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);
			System.gc();
			break;
		// Only starts the camera when hasCarema finds a back or front camera; otherwise hasCarema
		// already showed a toast.
		case R.id.kehou_teacher_icon:
			//拍摄头像
			if(hasCarema()){
				takePhoto();
			}
			break;
		// Without a network a toast replaces the request; with one, getOffLineData shows the
		// spinner before sending.
		case R.id.setting_kehou_teacher_offdata_layout:
			if(MyApplication.getInstance().checkNetworkConnection()){
			  getOffLineData();
			}else{
				MyToastInfo.ShowToast(TSettingActivity.this, "网络异常，请确认当前网络正常后再试!");
			}
			break;
		// Nothing after this call runs in the case, since the screen is finishing.
		case R.id.teacher_exit_btn:
			// Closes every activity registered with addAccountActivity, including this one, which
			// registers in onCreate.
			MyApplication.finishAllAccountActivities();
			break;
		
		}
	}
	
	/**
	 * Acts only when the view is visible, so repeated hide messages do not restart the animation.
	 * The animation is built once and reused.
	 */
	private void hideView(View view){
		if(view.getVisibility()  == View.VISIBLE){
			if(hideTranslate == null){
				hideTranslate = AnimationUtil.getNameHideTranslate();
			}
		   view.startAnimation(hideTranslate);
		   view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Mirrors hideView: acts only on a GONE view and reuses one lazily built slide-in animation.
	 */
	private void showView(View view){
		if(view.getVisibility()  == View.GONE){
			if(showTranslate == null){
				showTranslate = AnimationUtil.getNameShowTranslate();
			}
		  view.startAnimation(showTranslate);
		  view.setVisibility(View.VISIBLE);
		}
	}
	
    /**
     * Schedules with no initial delay and a 10000 ms period. run() executes on the Timer's own
     * thread and queues a request only while the network check passes; stopTimerTask must run
     * before the next call so a fresh task is made.
     */
    private void startTimerTask(){
    	if(timer == null){
    		timer = new Timer();
    	}
    	
    	if(task == null){
    		task = new TimerTask() {
				
				@Override
				public void run() {
					if(MyApplication.getInstance().checkNetworkConnection()){
						 getNotifyVolley();
					   }
				}
			};
    	}
    	
    	timer.schedule(task, 0, 10000);
     }
    
    /**
     * Builds the signed request for the notice method. The sign is computed over the map before
     * "sign" is added, so it never signs itself. Errors are only printed, and the next poll tries
     * again.
     */
    private void getNotifyVolley(){
   	     Map<String, String> params = new HashMap<String, String>();
   	     params.put("appKey", "YOUR_APP_KEY");
   	     params.put("v",ConfigInfo.apk_version_v);
   	     params.put("method",ConfigInfo.getTNotify());
   	     params.put("sessionId",MyApplication.getInstance().getUserData().getSessionId());
   	     params.put("uid", MyApplication.getInstance().getUserData().getUser().getUid());
   	     String sign = SignUtils.sign(params, null,"YOUR_APP_SECRET");
   	     params.put("sign", sign);
   	     System.out.println("ConfigInfo.SERVER_URL-->"+ConfigInfo.SERVER_URL);
   		 VolleyUtil jsonRequest = new VolleyUtil(ConfigInfo.SERVER_URL,
   				new Response.Listener<JSONObject>() {
   					@Override
   					public void onResponse(JSONObject response) {
   						LogDebugger.info("post response:" + response);
   						  if (response != null) {
   							    // A response that JsonUtils cannot turn into NotifyData yields
   							    // null and is dropped without showing anything.
   							    NotifyData bean = JsonUtils
   								.createJsonBean(response.toString(), NotifyData.class);
   							  if(bean!=null){
   								 initNotify(bean);
   							  }
   						  }
   					}
   				}, new Response.ErrorListener() {

   					@Override
   					public void onErrorResponse(VolleyError error) {
   						System.out.println("sorry,Error");
   					}
   				}, params);
   		 MyApplication.getInstance().getRequestQueue().add(jsonRequest);

   	}
    
    /**
     * Only non-blank text counts. When the banner is hidden, it slides in and a system
     * notification is posted; when it is already visible, only the text changes. Example: a poll
     * at 0 s shows the notice and hides it at 3 s; if the next poll at 10 s still returns text,
     * the banner and notification appear again.
     */
    private void initNotify(NotifyData data){
    	if(data.getNewsend() != null && !data.getNewsend().trim().equals("")){
    		if(notifyText.getVisibility() == View.GONE){
    			showView(notifyText);
    			createNotifyAction(data.getNewsend().trim());
    		}
    		notifyText.setText(data.getNewsend().trim());
    		// Every accepted notice queues another hide, so an earlier message can hide a banner
    		// refreshed less than 3 s ago.
    		handler.sendEmptyMessageDelayed(INT_HIDE_NOTIFY, 3000);
    	}
    }
    
    /**
     * Built with no Looper argument, so it runs on the thread that creates the activity. The Timer
     * and RequestExecutor threads send messages here so that view and dialog calls happen on that
     * thread.
     */
    private Handler handler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch(msg.what){
    		case INT_HIDE_NOTIFY:
    			 hideView(notifyText);
    			break;
    		// Checks isFinishing and the dialog's current state, so duplicate or late show and
    		// dismiss messages do nothing.
    		case DISMISS_DIALOG:
    			if(TSettingActivity.this != null 
				&& !TSettingActivity.this.isFinishing() 
				&& pdialog != null 
				&& pdialog.isShowing()){
				pdialog.dismiss();
               }
    			break;
    		case SHOW_DIALOG:
    			if(TSettingActivity.this != null 
   				&& !TSettingActivity.this.isFinishing() 
   				&& pdialog != null 
   				&& !pdialog.isShowing()){
   				pdialog.show();
                 }
    			break;
    		}
    	}
    };
    
    /**
     * Cancels and clears both objects so the next startTimerTask builds a new Timer; the old one
     * cannot be rescheduled.
     */
    private void stopTimerTask(){
    	if(timer != null){
    		timer.cancel();
    		timer = null;
    	}
    	if(task != null){
    		task.cancel();
    		task = null;
    	}
    }
    

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling whenever the screen leaves the foreground; onResume restarts it.
		stopTimerTask();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the stored type and checks the matching radio button: 1 selects the first child
		// and any other value the second.
		MyApplication.correctType = APPUtil.getUserDataInt(this, "correctType");
		System.out.println("correctType-->"+MyApplication.correctType);
		if(MyApplication.correctType == 1){
			group.check(group.getChildAt(0).getId());
		}else{
			group.check(group.getChildAt(1).getId());
		}
		startTimerTask();
	}
   
	/**
	 * The manager and builder are made once and reused, so every call overwrites the builder's
	 * fields. Each notification uses MyApplication.notifyId and replaces the previous one; tapping
	 * it opens TMainActivity.
	 */
	private void createNotifyAction(String content) {
		if (mNotificationManager == null)
			mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mBuilder == null)
			mBuilder = new NotificationCompat.Builder(this);
		Intent intent = new Intent(this, TMainActivity.class);
		PendingIntent pIntent = PendingIntent
				.getActivity(this, 0, intent, 0);
		mBuilder.setContentIntent(pIntent).setContentTitle("课后作业").setContentText(content)
				.setTicker("你有一份新作业需要批改!")
				.setWhen(System.currentTimeMillis())
				.setPriority(Notification.PRIORITY_DEFAULT).setOngoing(false)
				.setSmallIcon(R.drawable.notifyicon);
		// setDefaults(0) clears sound left on the reused builder by an earlier call while the
		// voice setting was on.
		if(MyApplication.openVoice){
			mBuilder.setDefaults(Notification.DEFAULT_SOUND);
		}else{
			mBuilder.setDefaults(0);
		}
		mNotificationManager.notify(MyApplication.notifyId, mBuilder.build());
	}

	// version update
	
	private void checkApkVersion() {
		
			// The new instance replaces any earlier one; later update steps call downloadPackage,
			// update and cancelDownload on it.
			updateMan = new UpdateManager(
					this,appUpdateCb);
	}

	/** 显示升级提示 */
	private void showAlertVersionDialog(CharSequence updateInfo) {
		// 显示提示内容

		Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_all);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.show();

		TextView titleText = (TextView) dialog.findViewById(R.id.dialog_all_title);
		TextView messageText = (TextView) dialog.findViewById(R.id.dialog_all_message);
		titleText.setText("版本更新");
		messageText.setText("当前课后作业系统版本为：" + curVersionStr
				+ "，发现最新版本为：" + updateInfo + "，是否需要更新");

		Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn = (Button) dialog
				.findViewById(R.id.dialog_all_positive);
		cancelBtn.setText("忽略");
		positiveBtn.setText("更新");

		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Shows the progress dialog before starting the download so that downloadProgressChanged
		// finds updateDialog showing and moves the bar.
		positiveBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showProgressbarDialog();
				updateMan.downloadPackage();
			}
		});
	}

	/**
	 * Progress reaches the bar only while updateDialog is showing. On completion the dialog is
	 * dismissed first, which also runs its dismiss listener and calls cancelDownload, and then
	 * update() runs on success and the retry prompt on failure.
	 */
	private UpdateManager.UpdateCallback appUpdateCb = new UpdateManager.UpdateCallback() {

		@Override
		public void downloadProgressChanged(int progress) {
			if (updateDialog != null && updateDialog.isShowing()) {
				bar.setProgress(progress);
			}
		}

		@Override
		public void downloadCompleted(Boolean sucess, CharSequence errorMsg) {
			if (updateDialog != null && updateDialog.isShowing()) {
				updateDialog.dismiss();
			}
			if (sucess) {
				updateMan.update();
			} else {
				showAlertVersionDialog2();
			}
		}

		@Override
		public void downloadCanceled() {
		}

		// No update means nothing is shown at all.
		@Override
		public void checkUpdateCompleted(Boolean hasUpdate,
				CharSequence updateInfo) {
			if (hasUpdate) {
				showAlertVersionDialog(updateInfo);
			}
		}

	};

	/**
	 * Builds a new dialog on every call and stores it in updateDialog. Any dismissal, including
	 * the cancel button and the back key, reaches the dismiss listener, which cancels the
	 * download.
	 */
	private void showProgressbarDialog() {
		updateDialog = new Dialog(this);
		updateDialog.setContentView(R.layout.dialog_progressbar);
		updateDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		updateDialog.show();
		TextView dialogtitleText = (TextView) updateDialog
				.findViewById(R.id.dialog_progressbar_title);
		bar = (ProgressBar) updateDialog
				.findViewById(R.id.dialog_progressbar_bar);
		dialogtitleText.setText("应用版本正在更新，请稍候...");
		Button cancelBtn = (Button) updateDialog
				.findViewById(R.id.dialog_progressbar_cancel_btn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDialog.dismiss();
				if (updateMan != null) {
					updateMan.cancelDownload();
				}
			}
		});

		updateDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (updateMan != null) {
					updateMan.cancelDownload();
				}
			}
		});
	}

	/**
	 * Failure prompt with a retry button. Retry reuses the existing updateDialog with its bar
	 * reset to 0 and only starts downloading when external storage is mounted.
	 */
	private void showAlertVersionDialog2() {

		Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_all);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.show();

		TextView titleText = (TextView) dialog.findViewById(R.id.dialog_all_title);
		TextView messageText = (TextView) dialog.findViewById(R.id.dialog_all_message);
		titleText.setText(getResources().getText(R.string.dialog_error_title));
		messageText.setText(getResources().getText(
				R.string.dialog_downfailed_msg));
		Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn = (Button) dialog
				.findViewById(R.id.dialog_all_positive);
		cancelBtn.setText("忽略");
		positiveBtn.setText("重新更新");

		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		positiveBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The progress dialog is shown again before the storage check, so with no SD card
				// the toast appears while it is open.
				if (updateDialog != null && !updateDialog.isShowing()) {
					bar.setProgress(0);
					updateDialog.show();
				}

				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					updateMan.downloadPackage();
				} else {
					MyToastInfo.ShowToast(TSettingActivity.this, "没有sd卡，无法下载");
				}
			}
		});
	}
	
	//离线数据
	private void getOffLineData(){
		 // Shows the spinner through the handler, which guards against showing it twice.
		 handler.sendEmptyMessage(SHOW_DIALOG);
		 final Map<String,String> params = new HashMap<String,String>();
		 params.put("appKey", "YOUR_APP_KEY");
		 params.put("v", ConfigInfo.apk_version_v);
		 // Teachers and students call different methods, and only the student request carries the
		 // class id from getCid().
		 if(MyApplication.isTeacher){
			 params.put("method", ConfigInfo.getTeacheroffline());
		 }else{
			 params.put("method", ConfigInfo.getStudentoffline());
			 params.put("cid", MyApplication.getInstance().getCid());
		 }
		 params.put("check", "false");
		 params.put("type", "full");
		 params.put("uid", MyApplication.getInstance().getUserData().getUser().getUid());
		 params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
		 // Signed over every parameter added so far; "sign" is added afterwards and is not part of
		 // its own input.
		 String sign= SignUtils.sign(params, null,"YOUR_APP_SECRET");
	     params.put("sign", sign);
		 VolleyUtil jsonRequest = new VolleyUtil(ConfigInfo.SERVER_URL,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogDebugger.info("离线 post response:" + response);
						// The spinner closes on any response, before parsing, so a blank or
						// unparsable reply just ends with nothing shown.
						handler.sendEmptyMessage(DISMISS_DIALOG);
						  if (response != null) {
							  OffLineData bean = JsonUtils
								.createJsonBean(response.toString(), OffLineData.class);
							  if(bean!=null){
								 showIsLoadOffLineData(bean);
							  }
						  }
					}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					System.out.println("sorry,Error");
					// Only timeouts get a toast; other errors close the spinner without a message.
					if(error instanceof TimeoutError){
						MyToastInfo.ShowToast(TSettingActivity.this, "连接超时，请重新尝试");
					}
					handler.sendEmptyMessage(DISMISS_DIALOG);
				}
			}, params);
		 // Raises the initial timeout to 30000 ms and keeps Volley's default retry count and
		 // backoff multiplier.
		 jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
				   30000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				   DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		 MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	
	/**
	 * Only a non-blank file name opens the download dialog; anything else ends the flow without a
	 * message.
	 */
	private void showIsLoadOffLineData(OffLineData bean){
	  	 if(bean.getFileName()!=null&&!bean.getFileName().trim().equals(""))
	  	 {
	  		 String fileName = bean.getFileName().trim();
	  		 showOffLineDialog(fileName);
	  	 }
	}
	
    /**
     * The dialog is created once and reused, and its views are looked up again each call. It is
     * not cancelable, so only the buttons or the callbacks close it. The download starts before
     * the listeners are attached.
     */
    private void showOffLineDialog(String  fileName) {
    
		if (dialog == null) {
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_offdata_layout);
			dialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
		}
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		dialogtitleText = (TextView) dialog
				.findViewById(R.id.dialog_offdata_title);
		contentText = (TextView) dialog.findViewById(R.id.dialog_offdata_content);
		commitBtn = (Button) dialog.findViewById(R.id.dialog_offdata_commit_btn);
		cancelBtn = (Button) dialog.findViewById(R.id.dialog_offdata_cancel_btn);
		offDataBar = (ProgressBar)dialog.findViewById(R.id.activity_offdata_progressbar);
		circleBar = (ProgressBar)dialog.findViewById(R.id.activity_offdata_circlebar);
		lineView = (View)dialog.findViewById(R.id.dialog_offdata_divider_line);
		LinearLayout optionLayout = (LinearLayout)dialog.findViewById(R.id.activity_offdata_option_layout);
		String title = "温馨提示";
		String content = "作业历史数据已准备完毕，开始下载...";
		dialogtitleText.setText(title);
		contentText.setVisibility(View.VISIBLE);
		offDataBar.setVisibility(View.INVISIBLE);
		optionLayout.setVisibility(View.INVISIBLE);
		downloadManager = new DownloadManager(this, downloadCallback, fileName);
		downloadManager.downloadOffData();
		contentText.setText(content);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		commitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Every dismissal, whether by a button, an error or completion, cancels the current
		// DownloadManager and clears the field.
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (TSettingActivity.this.downloadManager != null) {
					TSettingActivity.this.downloadManager.cancelDownload();
				}
				TSettingActivity.this.downloadManager = null;
			}
		});
	}
    
	/**
	 * Stage handlers for the offline download. The code here chains two steps: downloadCompleted
	 * starts UnFile and UnzipCompleted starts CoverFile. The handlers switch between the
	 * determinate bar and the spinning circle.
	 */
	private DownloadManager.DownloadCallback downloadCallback = new DownloadManager.DownloadCallback() {

		// Swaps the circle for the determinate bar and shows the reported progress on it.
		@Override
		public void downloadProgress(int progress) {
			offDataBar.setVisibility(View.VISIBLE);
			contentText.setVisibility(View.VISIBLE);
			offDataBar.setProgress(progress);
			circleBar.setVisibility(View.GONE);
		}

		// Dismissing first runs the dialog's dismiss listener, which already cancels the manager
		// and sets it to null, so the check below usually finds null.
		@Override
		public void downloadError() {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if(downloadManager != null){
			  downloadManager.cancelDownload();
			}
			MyToastInfo.ShowToast(TSettingActivity.this, "历史作业数据更新异常，已终止");
		}

		@Override
		public void downloadCanceled() {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if(downloadManager != null){
			  downloadManager.cancelDownload();
			}
			MyToastInfo.ShowToast(TSettingActivity.this, "已取消更新历史作业数据");
		}

		// Swaps the bar for the spinning circle, then starts extraction on the same manager.
		@Override
		public void downloadCompleted() {
			System.out.println("downloadCompleted()");
			offDataBar.setVisibility(View.GONE);
			circleBar.setVisibility(View.VISIBLE);
			contentText.setVisibility(View.VISIBLE);
			contentText.setText("作业历史数据正在更新，请稍候...");
			if(downloadManager != null){
			   downloadManager.UnFile();
			}
		}

		@Override
		public void UnzipCompleted() {
			System.out.println("UnzipCompleted()");
			contentText.setText("作业历史数据正在更新，请稍候...");
			if(downloadManager != null){
				downloadManager.CoverFile();
			}			
		}

		@Override
		public void startCoverFile() {
			System.out.println("startCoverFile()");
			contentText.setText("作业历史数据正在更新，请稍候...");
			commitBtn.setVisibility(View.GONE);
			lineView.setVisibility(View.GONE);
			offDataBar.setVisibility(View.GONE);
			circleBar.setVisibility(View.VISIBLE);
			contentText.setVisibility(View.VISIBLE);
		}

		@Override
		public void startUnzip() {
			System.out.println("startUnzip()");
			contentText.setText("作业历史数据正在更新，请稍候...");
			commitBtn.setVisibility(View.GONE);
			lineView.setVisibility(View.GONE);
			circleBar.setVisibility(View.VISIBLE);
			contentText.setVisibility(View.VISIBLE);
			offDataBar.setVisibility(View.GONE);
		}

		@Override
		public void startDownload() {
			System.out.println("startDownload()");
			contentText.setText("作业历史数据正在更新，请稍候...");
			commitBtn.setVisibility(View.GONE);
			lineView.setVisibility(View.GONE);
			offDataBar.setVisibility(View.VISIBLE);
			contentText.setVisibility(View.VISIBLE);
			circleBar.setVisibility(View.GONE);
		}

		// Closing the dialog ends the flow, and its dismiss listener releases the manager.
		@Override
		public void coverFileCompleted() {
			System.out.println("coverFileCompleted()");
			circleBar.setVisibility(View.GONE);
			offDataBar.setVisibility(View.GONE);
			contentText.setVisibility(View.VISIBLE);
			contentText.setText("作业历史数据正在更新，请稍候...");
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if(downloadManager != null){
			  downloadManager.cancelDownload();
			}
			MyToastInfo.ShowToast(TSettingActivity.this, "历史数据更新完成!");
		}
	};
	
	/**
     * 检查是否有新版本
     */
    private void checkUpdate(String curVersion) {
	   // Dot-separated parts are compared as numbers, so "1.9" sorts before "1.10". If the
	   // package lookup failed, curVersion stays "" and sorts before any non-empty apk_version,
	   // so the label shows then too.
	   if (UpdateManager.compareVersion(curVersion, ConfigInfo.apk_version) < 0) {
		     versionUpdateText.setText("更新");
	    } else {
		     versionUpdateText.setText("");
	     }
     }
	/**
	 * Either a back or a front camera is enough; with neither, the method shows a toast and
	 * returns false.
	 */
	private boolean hasCarema() {
		PackageManager pm = this.getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
				|| pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {// 检查是否有摄像头
			return true;
		} else {
			MyToastInfo.ShowToast(TSettingActivity.this,"没有发现摄像头");
			return false;
		}
	}
	/**
	 * 拍摄新头像
	 */
	private void takePhoto() {
		// Always uses icon.jpg under the teacher photo directory, so each new photo overwrites the
		// last, and creates the directory if needed.
		String sdPath = GlobalPar.getTeacherPhoto() + "icon.jpg";
		mOutputFile = new File(sdPath);
		if (!mOutputFile.getParentFile().exists()) {
			mOutputFile.getParentFile().mkdirs();
		}
		Uri uri;
		uri = Uri.fromFile(mOutputFile);
		Intent newIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes to mOutputFile, and onTakePhotoFinished works from
		// that file instead of the returned intent.
		newIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		this.startActivityForResult(newIntent, REQUEST_CODE_TAKE_PHOTO);
	}
	
	
	
	/**
	 * 剪切头像图片
	 */
	private void clipPhoto(Uri uri) {
		// Asks for a square crop, 1:1 at 180 by 180 pixels, written back over the same file the
		// camera produced.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 180);
		intent.putExtra("outputY", 180);
		intent.putExtra("output", Uri.fromFile(new File(mOutputFile.getAbsolutePath())));
		this.startActivityForResult(intent, REQUEST_CODE_CLIP_PHOTO);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Routes each result by the request code that takePhoto or clipPhoto used.
		if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
			onTakePhotoFinished(resultCode, data);
		} else if (requestCode == REQUEST_CODE_CLIP_PHOTO) {
			onClipPhotoFinished(resultCode, data);
		} 
	}
	
	/**
	 * See {@link #takePhoto()}
	 */
	private void onTakePhotoFinished(int resultCode, Intent data) {
		// A cancel does nothing; only RESULT_OK with a known output file moves on to cropping.
		if (resultCode == Activity.RESULT_CANCELED) {
            
        } else if (resultCode == Activity.RESULT_OK && mOutputFile != null) {
            Uri uri = Uri.fromFile(mOutputFile);
            clipPhoto(uri);
        }
	}
	
	/**
	 * See {@link #clipPhoto(Uri)}
	 */
	private void onClipPhotoFinished(int resultCode, Intent data) {
        // Any result other than RESULT_CANCELED counts, as long as the file exists. The file is
        // decoded for the avatar view before the upload starts.
        if (resultCode == Activity.RESULT_CANCELED) {
            
        } else if(mOutputFile != null && mOutputFile.exists()){
        	String file_path = mOutputFile.getAbsolutePath(); //返回剪切后头像图片路径  
        	Bitmap bm = BitmapFactory.decodeFile(file_path); //用bitmap显示剪切后的图片  
        	userIcon.setImageBitmap(bm); 
        	uploadUserIcon(mOutputFile);
        }
	}
	
    /**
     * Runs the blocking upload off the calling thread. SHOW_DIALOG and DISMISS_DIALOG go through
     * the handler so the spinner stays up for both the upload and commitData.
     */
    private void uploadUserIcon(final File file){
    	RequestExecutor.doAsync(new Runnable() {
			
			@Override
			public void run() {
				handler.sendEmptyMessage(SHOW_DIALOG);
				upLoadFile(file);
				handler.sendEmptyMessage(DISMISS_DIALOG);
			}
		});
    }
    
    private void upLoadFile(File file){
    	List<File> data =new ArrayList<File>();
    	data.add(file);
    	ArrayList<NameValuePair> formparams = new ArrayList<NameValuePair>();
    	formparams.add(new BasicNameValuePair("sessionId", MyApplication
				.getInstance().getUserData().getSessionId()));
        // Falls back to the upload URL saved under "upload" in user data when the configured one
        // is null or blank.
        if(ConfigInfo.UPLOAD_ANSWER == null||ConfigInfo.UPLOAD_ANSWER.trim().equals("")){
        	ConfigInfo.UPLOAD_ANSWER =APPUtil.getUserDataStr(this, "upload");
        }
		String response = null;
		boolean isSubmmit = true;
		// An exception, a null or blank reply, or a reply containing "failure" all lead to the
		// same retry toast.
		try {
			response = HttpConnecter.post2(ConfigInfo.UPLOAD_ANSWER , formparams, data,
					null, false);
		} catch (Exception e) {
			isSubmmit = false;
		}
		try {
			if (!isSubmmit || response == null || response.trim().equals("")
					|| response.trim().contains("failure")) {
				MyToastInfo.ShowToast(TSettingActivity.this, "文件上传失败，请重试");
			} else {
				JSONObject json = new JSONObject(response);
				if(data.size()>0) {
				   // Reads content0, the key for the first uploaded file. A non-blank value is the
				   // stored path that commitData saves as the icon.
				   String key="content0";
				   String value = JsonUtils.getStringValue(json, key);
				   if (value != null && !value.trim().equals("")) {
					   commitData(value.trim());
				   }
				}
			}
		} catch (Exception e) {
			MyToastInfo.ShowToast(TSettingActivity.this, "文件上传后解析异常，请重试");
		}
    }
    
    private void commitData(String file){
    	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
		params.add(new BasicNameValuePair("v", ConfigInfo.apk_version_v));
		params.add(new BasicNameValuePair("method", ConfigInfo
				.getSendUserIconsMethod()));
		params.add(new BasicNameValuePair("sessionId", MyApplication
				.getInstance().getUserData().getSessionId()));
		params.add(new BasicNameValuePair("uid", MyApplication
				.getInstance().getUserData().getUser().getUid()));
		// Sends the server-side path from content0. initData later prefixes this same value with
		// RESOURCE_BASE_URL to load the avatar.
		params.add(new BasicNameValuePair("icon", file));
		// Signed over the list before "sign" is appended, as in the other requests.
		String sign = SignUtils.sign(params, null, "YOUR_APP_SECRET");
		params.add(new BasicNameValuePair("sign", sign));
		try {
			String resopnese = HttpConnecter.post(ConfigInfo.SERVER_URL,
					params);
			// Only a reply of exactly "true" after trimming updates the in-memory user's icon and
			// rewrites userdata.txt. An exception shows a toast asking the user to retry.
			if (resopnese != null && resopnese.trim().equals("true")) {
				UserData userData = MyApplication.getInstance().getUserData();
				if (userData != null&&userData.getUser()!=null) {
					userData.getUser().setIcon(file);
					String content = JsonUtils.objectTostring14(userData);
					if (content != null) {
						String rootPath = GlobalPar.getRoot() + "userdata.txt";
						FileCache.putStr(rootPath, content);
					}
				}
			}
		} catch (Exception e) {
			// commitData runs on the background thread from uploadUserIcon, so the failure toast
			// is posted to the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					MyToastInfo.ShowToast(TSettingActivity.this, "头像保存失败，请重试");
				}
			});
		}
		
    }
	
}
