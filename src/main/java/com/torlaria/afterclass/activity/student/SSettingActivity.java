/*
 * Student settings screen: it shows the signed-in user's name, class, gender and avatar, holds the
 * voice switch, and starts app updates and the full offline-data download. onCreate must run
 * initview before initData and addListener, because both use the views it finds. While the screen
 * is in the foreground a timer polls the server every 10 s for new-homework messages. A new
 * message shows an animated banner and posts a system notification. Background work reaches the UI
 * through one main-thread Handler. Changing the avatar runs camera, then crop, then upload, then a
 * signed commit, and the saved user data is rewritten on success.
 */
package com.torlaria.afterclass.activity.student;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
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
import com.torlaria.afterclass.model.UserData;
import com.torlaria.afterclass.network.HttpConnecter;
import com.torlaria.afterclass.network.RequestExecutor;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyStringUtil;
import com.torlaria.afterclass.util.APPUtil;
import com.torlaria.afterclass.util.AnimationUtil;
import com.torlaria.afterclass.util.DownloadManager;
import com.torlaria.afterclass.util.FileCache;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.util.UpdateManager;
import com.torlaria.afterclass.util.UpdateManager.UpdateCallback;
import com.torlaria.afterclass.view.CustomProgressDialog;
import com.torlaria.afterclass.view.WiperSwitch;
import com.torlaria.afterclass.view.WiperSwitch.OnChangedListener;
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
 * 设置页
 *
 */
public class SSettingActivity extends Activity implements OnClickListener{
	/**
	 * Wait dialog shown and dismissed only through the SHOW_DIALOG and DISMISS_DIALOG handler
	 * messages, so threads other than the main one can drive it.
	 */
	private CustomProgressDialog pdialog=null;
	private RelativeLayout actionbar=null;
	private Button actionBarleftBtn=null;
	private TextView titleText=null;
	private LinearLayout searchLayout=null;
	private Button rightBtn=null;
	private WiperSwitch wiperSwitch=null;
	private TextView nameTextView=null;
	private TextView clasTextView=null;
	private TextView numTextView=null;
	private TextView sexTextView=null;
	private Button exitBtn=null;
	private ImageView userIcon=null;
	private TextView notifyText=null;
	
	//启动定时器，每n秒请求一次数据,如有新消息，则显示在当前依赖控件上
	private Timer timer=null;
	/**
	 * Both are built lazily in startTimerTask and set back to null in stopTimerTask. A cancelled
	 * java.util.Timer or TimerTask cannot be scheduled again, so each onResume needs fresh
	 * instances.
	 */
	private TimerTask task=null;
	
	/**
	 * Installed versionName. It stays "" if the package lookup fails, and it feeds both
	 * checkUpdate and the update dialog's message.
	 */
	private String curVersionStr="";
	private TextView versionUpdataText=null;
	//升级apk
	private RelativeLayout versionLayout=null;
	
	//下载离线数据
	private RelativeLayout offDataLayout=null;
	private TextView versionText=null;
	/**
	 * Offline-data dialog. It is created on first use and reused by later showOffLineDialog calls,
	 * which find its child views again each time.
	 */
	private Dialog dialog=null;
	private ProgressBar bar=null;
	/**
	 * APK download progress dialog. Dismissing it by any route cancels the running download
	 * through its OnDismissListener.
	 */
	private Dialog updateDialog=null;
	/**
	 * Assigned only in checkApkVersion. The update dialogs and appUpdateCb later call
	 * downloadPackage, cancelDownload and update on it.
	 */
	private UpdateManager updateMan=null;
	private NotificationManager mNotificationManager=null;// 返回通知管理器,通知管理器可以管理所有已发送的通知
	private NotificationCompat.Builder mBuilder=null;
	
	//动画
	private TranslateAnimation showTranslate=null;
	private TranslateAnimation hideTranslate=null;
	
	//图片显示配置
	private DisplayImageOptions options;   
	//隐藏布局
	private final int INT_HIDE_NOTIFY=1001;
	//显示等待对话框
	private final int DISMISS_DIALOG=-1;
	private final int SHOW_DIALOG=0;
	//拍照
	private final int REQUEST_CODE_TAKE_PHOTO=2;
	//裁剪
	private final int REQUEST_CODE_CLIP_PHOTO=3;
	/**
	 * Shared by takePhoto, clipPhoto and onClipPhotoFinished. The camera writes the photo here,
	 * and the crop result overwrites the same file.
	 */
	private File mOutputFile;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ssetting_layout);
		// Registers the screen so that the exit button's finishAllAccountActivities call can close
		// it together with the other account screens.
		MyApplication.addAccountActivity(this);
		if(null==pdialog){
			pdialog=new CustomProgressDialog(SSettingActivity.this);
			pdialog.setCanceledOnTouchOutside(false);
		}
		initview();
		initData();
		addListener();
	}

	private void addListener() {
		wiperSwitch.setOnChangedListener(new OnChangedListener() {
			
			@Override
			public void OnChanged(WiperSwitch wiperSwitch, boolean checkState) {
				// Mirrors the state the switch reports. Saving the preference happens only in the
				// click listener below.
				wiperSwitch.setChecked(checkState);
			}
		});
		// A click flips the current state. The new value goes into MyApplication.openVoice, which
		// decides whether notifications play the default sound, and it is saved under "voice", the
		// key initData reads back.
		wiperSwitch.setClicklistener(new WiperSwitch.OnClicklistener() {
			
			@Override
			public void OnClicklisetner2(WiperSwitch wiperSwitch, boolean checkState) {
				if(checkState){
					wiperSwitch.setChecked(false);
					MyApplication.openVoice=false;
				}else{
					wiperSwitch.setChecked(true);
					MyApplication.openVoice=true;
				}
				APPUtil.saveUserDataBoolean(SSettingActivity.this, "voice", MyApplication.openVoice);
			}

		});
		notifyText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The banner doubles as a way off the screen.
				myfinish();
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				System.gc();
			}
		});
		versionLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Checks the network first, so the user gets a toast instead of a failing update
				// request.
				if(MyApplication.getInstance().checkNetworkConnection()){
					checkApkVersion();
				}else{
					MyToastInfo.ShowToast(SSettingActivity.this, "请确认当前网络正常后再试!");
				}
			}
		});
	}

	private void initData() {
		titleText.setText("设置");
		titleText.setVisibility(View.VISIBLE);
		
		searchLayout.setVisibility(View.GONE);
		rightBtn.setVisibility(View.GONE);
		
		reSetLeftDrawable(R.drawable.back_bg);
		actionBarleftBtn.setText("");
		actionBarleftBtn.setOnClickListener(this);
		offDataLayout.setOnClickListener(this);
		exitBtn.setOnClickListener(this);
		// Reads the saved value, which replaces the default true that initview set on the switch.
		MyApplication.openVoice=APPUtil.getUserDataBoolean(SSettingActivity.this, "voice");
		wiperSwitch.setChecked(MyApplication.openVoice);//初始化开关按钮
		// If the lookup throws, the version label keeps its layout text and curVersionStr stays
		// "".
		try {//版本显示
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			curVersionStr=pInfo.versionName;
			versionText.setText("版本号：V "+curVersionStr);
        } catch (NameNotFoundException e) {
        	Log.e("pakege",e.getMessage());
        }
		checkUpdate(curVersionStr);
		// "M".equals tolerates a null gender. "M" picks the boy icon, and any other value, null
		// included, picks the girl icon.
		int resId=("M".equals(MyApplication.getInstance().getUserData().getUser().getGender())==true?R.drawable.boyicon:R.drawable.girlicon);
		// The gender icon doubles as placeholder for an empty URL and for a failed load. RGB_565
		// stores 2 bytes per pixel against 4 for ARGB_8888, which halves the memory of the cached
		// avatar.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(resId) 
		.showImageOnFail(resId)
		.cacheInMemory(true) 
		.cacheOnDisc(true) 
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565) 
		.resetViewBeforeLoading(true)
		.build();
		// A non-blank server icon path is trimmed and loaded as RESOURCE_BASE_URL plus path. A
		// null or blank path falls back to the local gender drawable.
		if(MyApplication.getInstance().getUserData().getUser().getIcon()!=null&&!MyApplication.getInstance().getUserData().getUser().getIcon().trim().equals("")){
			ImageLoader.getInstance().displayImage(ConfigInfo.RESOURCE_BASE_URL+MyApplication.getInstance().getUserData().getUser().getIcon().trim(), userIcon, options, null);  
		}else{
			if ("M".equals(MyApplication.getInstance().getUserData().getUser().getGender())) {
				userIcon.setImageResource(R.drawable.boyicon);
			} else {
				userIcon.setImageResource(R.drawable.girlicon);
			}
		}
		
		if("M".equals(MyApplication.getInstance().getUserData().getUser().getGender())){
			sexTextView.setText("男");
		}else{
			sexTextView.setText("女");
		}
		userIcon.setOnClickListener(this);
		
	}

	private void initview() {
		wiperSwitch=(WiperSwitch) this.findViewById(R.id.afterhomework_setting_voice_switch);
		actionbar=(RelativeLayout) findViewById(R.id.afterhomework_setting_actionbar);
		rightBtn=(Button) actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn=(Button) actionbar.findViewById(R.id.action_bar_left_btn);
		titleText=(TextView) actionbar.findViewById(R.id.action_bar_title_text);
		searchLayout=(LinearLayout) actionbar.findViewById(R.id.action_bar_edit_layout);
		// This is only a default. initData later sets the switch from the saved "voice"
		// preference.
		wiperSwitch.setChecked(true);
		nameTextView=(TextView) this.findViewById(R.id.student_user_name);
		clasTextView=(TextView) this.findViewById(R.id.student_user_class);
		numTextView=(TextView) this.findViewById(R.id.student_user_nun);
		nameTextView.setText(MyApplication.getInstance().getUserData().getUser().getName());
		clasTextView.setText(MyApplication.getInstance().getSclass());
		exitBtn=(Button) this.findViewById(R.id.afterhomework_setting_exit_btn);
		userIcon=(ImageView) findViewById(R.id.user_icon);
		sexTextView=(TextView) findViewById(R.id.student_user_sex);
		notifyText=(TextView) findViewById(R.id.afterhomework_setting_notify);
		versionLayout=(RelativeLayout) findViewById(R.id.setting_kehou_student_version_layout);
		versionText=(TextView) findViewById(R.id.setting_kehou_student_version);
		offDataLayout=(RelativeLayout) findViewById(R.id.setting_kehou_student_offdata_layout);
		versionUpdataText=(TextView) findViewById(R.id.setting_kehou_student_update);
	}

	
	/**
	 * 重新设置左按钮的图标
	 * @param rid 图片ID
	 */
	private void reSetLeftDrawable(int rid){
		// setCompoundDrawables draws a drawable only within its bounds, so the bounds are set to
		// its intrinsic minimum size first. Without them the icon would not appear.
		Drawable leftDrawable = getResources().getDrawable(rid);
		leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight()); 
		actionBarleftBtn.setCompoundDrawables(leftDrawable, null, null, null);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Dismissing updateDialog first fires its dismiss listener, which cancels any APK download
	 * still running before the screen finishes.
	 */
	private void myfinish() {
		if(updateDialog!=null&&updateDialog.isShowing()){
			updateDialog.dismiss();
		}
		actionbar=null;
		actionBarleftBtn=null;
		titleText=null;
		searchLayout=null;
		wiperSwitch=null;
		this.finish();
		overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
		System.gc();
	}

	@Override
	public void onClick(View v) {
		// Handles the four views that initData registers with this listener. The dispatch is by
		// view id.
		switch(v.getId()){
		case R.id.action_bar_left_btn:
			myfinish();
			overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			System.gc();
			break;
		// Only starts the camera when hasCarema finds a camera. Otherwise hasCarema has already
		// shown a toast.
		case R.id.user_icon://修改头像，从相机拍照
			if(hasCarema()){
				takePhoto();
			}
			break;
		case R.id.setting_kehou_student_offdata_layout:
			if(MyApplication.getInstance().checkNetworkConnection()){
				getOffLineData();
			}else{
				MyToastInfo.ShowToast(SSettingActivity.this, "网络异常，请确认当前网络正常后再试!");
			}
			break;
		// Closes every registered account screen, this one included.
		case R.id.afterhomework_setting_exit_btn:
			MyApplication.finishAllAccountActivities();
			break;
		}
	}
	
	/**
	 * Acts only on a visible view. The slide-out animation is built once and reused.
	 */
	private void hideView(View view){
		if(view.getVisibility()==View.VISIBLE){
			if(hideTranslate==null){
				hideTranslate=AnimationUtil.getNameHideTranslate();
			}
			view.startAnimation(hideTranslate);
			view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Acts only on GONE. A view set to INVISIBLE is left as it is.
	 */
	private void showView(View view){
		if(view.getVisibility()==View.GONE){
			if(showTranslate==null){
				showTranslate=AnimationUtil.getNameShowTranslate();
			}
			view.startAnimation(showTranslate);
			view.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Runs once at once, then every 10000 ms on the Timer's own thread. Each run only queues a
	 * Volley request, and only when a connection exists.
	 */
	private void startTimerTask(){
		if(timer==null){
			timer=new Timer();
		}
		if(task==null){
			task=new TimerTask() {
				
				@Override
				public void run() {
					if(MyApplication.getInstance().checkNetworkConnection()){
						getNotifyVolley();
					}
				}
			};
		}
		timer.schedule(task, 0, 10000);//下次开始延时时间设置为0，第三个参数是，第一次完成到第二次开始时间的间隔
	}
	
	
	/**获取新通知
	 * 
	 */
	private void getNotifyVolley() {
		// Signs the map before "sign" is added, so the signature covers every other parameter but
		// not itself.
		Map<String,String> params=new HashMap<String, String>();
		params.put("appKey", "YOUR_APP_KEY");
		params.put("v",ConfigInfo.apk_version_v);
		params.put("method",ConfigInfo.getSNofify());
		params.put("cid", MyApplication.getInstance().getCid());
		params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
		params.put("uid", MyApplication.getInstance().getUserData().getUser().getUid());
		String sign=SignUtils.sign(params,null,"YOUR_APP_SECRET");
		params.put("sign", sign);
		System.out.println("ConfigInfo.SERVER_URL-->"+ConfigInfo.SERVER_URL);
		VolleyStringUtil jsonRequest=new VolleyStringUtil(ConfigInfo.SERVER_URL, new Listener<String>() {

			@Override
			public void onResponse(String response) {
				LogDebugger.info("post response:"+response);
				// A null response, or a body that JsonUtils cannot turn into NotifyData, is
				// ignored.
				if(response!=null){
					NotifyData data=JsonUtils.createJsonBean(response.toString(),NotifyData.class);
					if(data!=null){
						initNotify(data);
					}
				}
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				System.out.println("sorry,Error");
			}
		}, params);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	
	/**显示处理返回的新消息
	 * @param data
	 */
	private void initNotify(NotifyData data){
		// Only a non-blank message counts. If the banner is hidden, it slides in and a system
		// notification is posted. If it is already showing, only its text changes and no second
		// notification is posted. Each message posts a hide after 3000 ms. With 10 s polling, a
		// message at t=0 is shown until t=3 s, and a message on the next poll at t=10 s shows the
		// banner and notifies again.
		if(data.getNewsend()!=null&&!data.getNewsend().trim().equals("")){
			if(notifyText.getVisibility()==View.GONE){
				showView(notifyText);
				createNotifyAction(data.getNewsend().trim());
			}
			notifyText.setText(data.getNewsend().trim());
			handler.sendEmptyMessageDelayed(INT_HIDE_NOTIFY, 3000);
		}
	}
	
	
	/**
	 * Cancels and clears both objects, so startTimerTask can rebuild them.
	 */
	private void stopTimerTask(){
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
		if(task!=null){
			task.cancel();
			task=null;
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	};
	
	/**
	 * Polling stops while the screen is not in the foreground, and onResume starts it again.
	 */
	protected void onPause() {
		super.onPause();
		stopTimerTask();
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		startTimerTask();
	}
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there even when the
	 * upload's Runnable sends the messages. The isFinishing checks keep it from showing or
	 * dismissing pdialog on a closing screen.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case INT_HIDE_NOTIFY:
				hideView(notifyText);
				break;
				case DISMISS_DIALOG:
					if(SSettingActivity.this!=null&&!SSettingActivity.this.isFinishing()){
						if(pdialog!=null&&pdialog.isShowing()){
							pdialog.dismiss();
						}
					}
					break;
				case SHOW_DIALOG:
					// Shows only when the dialog is not already up, so repeated SHOW_DIALOG
					// messages do not stack.
					if(SSettingActivity.this!=null&&!SSettingActivity.this.isFinishing()&&pdialog!=null&&!pdialog.isShowing()){
						pdialog.show();
					}
					break;
			}
		}
	};
	
	/**
	 * Manager and builder are created once and reused. Every post uses MyApplication.notifyId, so
	 * a new message replaces the previous notification instead of adding another.
	 */
	private void createNotifyAction(String content){
		if(mNotificationManager==null){
			mNotificationManager=(NotificationManager) getSystemService(SSettingActivity.this.NOTIFICATION_SERVICE);
		}
		if(mBuilder==null){
			mBuilder=new NotificationCompat.Builder(this);
		}
		Intent intent=new Intent(SSettingActivity.this, SSettingActivity.class);//当前界面
		// Tapping the notification opens this settings screen.
		mBuilder.setContentIntent(PendingIntent.getActivity(SSettingActivity.this, 0, intent, 0));
		mBuilder.setContentTitle("课后作业")
		.setContentText(content)
		.setTicker("你有一份新作业需要完成!")
		.setWhen(System.currentTimeMillis())
		.setPriority(Notification.PRIORITY_DEFAULT)
		.setOngoing(false)
		.setSmallIcon(R.drawable.notifyicon);
		// setDefaults(0) is needed on the reused builder. Otherwise a sound set by an earlier post
		// would stay after the user turned voice off.
		if(MyApplication.openVoice){
			mBuilder.setDefaults(Notification.DEFAULT_SOUND);
		}else{
			mBuilder.setDefaults(0);
		}
		mNotificationManager.notify(MyApplication.notifyId, mBuilder.build());
	}
	
	/**
	 * Builds a new UpdateManager for each tap, with appUpdateCb as its callback. The version
	 * result comes back through checkUpdateCompleted.
	 */
	private void checkApkVersion(){
		updateMan = new UpdateManager(this, appUpdateCb);
	}
	
	/**
	 *  显示版本更新信息对话框
	 */
	private void showAlertVersionDialog(final CharSequence updateInfo){
		// Each call creates a new local dialog. "忽略" just closes it, and "更新" opens the progress
		// dialog and starts the download on updateMan, which reports to appUpdateCb.
		final Dialog dialog=new Dialog(this);
		dialog.setContentView(R.layout.dialog_all);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.show();
		TextView titleText=(TextView) dialog.findViewById(R.id.dialog_all_title);
		TextView messageText=(TextView) dialog.findViewById(R.id.dialog_all_message);
		titleText.setText("版本更新");
		messageText.setText("当前课后作业系统版本为："+curVersionStr+"，发现最新版本为："+updateInfo+"，是否需要更新");
		Button cancelBtn=(Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn=(Button) dialog.findViewById(R.id.dialog_all_positive);
		cancelBtn.setText("忽略");
		positiveBtn.setText("更新");
		cancelBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		positiveBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				showProgressbarDialog();
				updateMan.downloadPackage();
			}
		});
	}
	
	
	/**
	 * 显示版本更新处理的进度条dialog
	 */
	private void showProgressbarDialog(){
		// A new progress dialog on every call, and bar points at its ProgressBar. The cancel
		// button and the dismiss listener both call cancelDownload, so leaving the dialog by any
		// route stops the download.
		updateDialog=new Dialog(this);
		updateDialog.setContentView(R.layout.dialog_progressbar);
		updateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		updateDialog.show();
		TextView dialogtitleText=(TextView) updateDialog.findViewById(R.id.dialog_progressbar_title);
		bar=(ProgressBar) updateDialog.findViewById(R.id.dialog_progressbar_bar);
		dialogtitleText.setText("应用版本正在更新，请稍候...");
		Button cancelBtn=(Button) updateDialog.findViewById(R.id.dialog_progressbar_cancel_btn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				updateDialog.dismiss();
				if(updateMan!=null){
					updateMan.cancelDownload();
				}
			}
		});
		updateDialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				if(updateMan!=null){
					updateMan.cancelDownload();
				}
			}
		});
	}
	
	/**
	 *  显示版本下载失败对话框
	 */
	private void showAlertVersionDialog2(){
		// Shown after a failed download. "重新更新" shows the existing progress dialog again with its
		// bar at 0, then downloads again only if external storage is mounted. Otherwise it shows a
		// toast.
		final Dialog dialog=new Dialog(this);
		dialog.setContentView(R.layout.dialog_all);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.show();
		TextView titleText=(TextView) dialog.findViewById(R.id.dialog_all_title);
		TextView messageText=(TextView) dialog.findViewById(R.id.dialog_all_message);
		titleText.setText(getResources().getText(R.string.dialog_error_title));
		messageText.setText(getResources().getText(R.string.dialog_downfailed_msg));
		Button cancelBtn=(Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn=(Button) dialog.findViewById(R.id.dialog_all_positive);
		cancelBtn.setText("忽略");
		positiveBtn.setText("重新更新");
		cancelBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		positiveBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				if(updateDialog!=null&&!updateDialog.isShowing()){
					bar.setProgress(0);
					updateDialog.show();
				}
				//判断sd卡是否存在
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					updateMan.downloadPackage();
				}else{
					MyToastInfo.ShowToast(SSettingActivity.this, "没有sd卡，无法下载");
				}
			}
		});
	}
	
	/**
	 * Reports go to the progress dialog only while it is showing. On completion it closes the
	 * dialog, then installs through update() on success or offers a retry through
	 * showAlertVersionDialog2. A check result opens the update prompt only when hasUpdate is true.
	 */
	private UpdateCallback appUpdateCb=new UpdateCallback() {
		
		@Override
		public void downloadProgressChanged(int progress) {
			if(updateDialog!=null&&updateDialog.isShowing()){
				bar.setProgress(progress);
			}
		}
		
		@Override
		public void downloadCompleted(Boolean sucess,CharSequence errorMsg) {
			if(updateDialog!=null&&updateDialog.isShowing()){
			updateDialog.dismiss();
			}
			if(sucess){
				//安装
				updateMan.update(); 
			}else{
				showAlertVersionDialog2();
			}

			
			

		}
		
		@Override
		public void downloadCanceled() {
			
		}
		
		@Override
		public void checkUpdateCompleted(Boolean hasUpdate,
				CharSequence updateInfo) {
			if(hasUpdate){
				showAlertVersionDialog(updateInfo);
			}
		}
	};
	
	
	/**
	 * Set in showOffLineDialog from the offline dialog's layout and used by downloadCallback to
	 * switch between the bar and the spinner.
	 */
	private DownloadManager downloadManager=null;
	private TextView dialogtitleText=null;
	private TextView contentText=null;
	private Button commitBtn=null;
	private Button cancelBtn=null;
	private ProgressBar offDataBar=null;
	private ProgressBar circleBar=null;
	private View lineView=null;
	
	private void getOffLineData(){
		// Shows the wait dialog before the request. Both the response and the error path dismiss
		// it again.
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String,String> params=new HashMap<String, String>();
		params.put("appKey", "YOUR_APP_KEY");
		params.put("v",ConfigInfo.apk_version_v);
		// Teachers and students use different methods, and only the student request sends cid.
		// check=false and type=full ask for the complete data set.
		if(MyApplication.isTeacher){
			params.put("method",ConfigInfo.getTeacheroffline());
		}else{
			params.put("method",ConfigInfo.getStudentoffline());
			params.put("cid", MyApplication.getInstance().getCid());
		}
		params.put("check",false+"");
		params.put("type","full");
		params.put("uid", MyApplication.getInstance().getUserData().getUser().getUid());
		params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
		String sign=SignUtils.sign(params,null,"YOUR_APP_SECRET");
		params.put("sign", sign);
		// The response goes to showIsLoadOffLineData only when it parses as OffLineData.
		VolleyStringUtil jsonRequest=new VolleyStringUtil(ConfigInfo.SERVER_URL, new Listener<String>() {

			@Override
			public void onResponse(String response) {
				LogDebugger.info("离线 post response:"+response);
				handler.sendEmptyMessage(DISMISS_DIALOG);
				if(response!=null){
					OffLineData data=JsonUtils.createJsonBean(response.toString(),OffLineData.class);
					if(data!=null){
						showIsLoadOffLineData(data);
					}
				}
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				System.out.println("sorry,Error");
				// Only a timeout gets its own toast. Other errors just close the wait dialog.
				if(arg0 instanceof TimeoutError){
					MyToastInfo.ShowToast(SSettingActivity.this, "连接超时，请重新尝试");
				}
				handler.sendEmptyMessage(DISMISS_DIALOG);
			}
		}, params);
		// Volley's DefaultRetryPolicy grows the timeout by timeout × multiplier on each retry.
		// Here the first try waits 30 s and the one retry waits 60 s.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	
	private void showIsLoadOffLineData(OffLineData data){
		// A null or blank fileName means there is nothing to download, so no dialog opens.
		if(data.getFileName()!=null&&!data.getFileName().trim().equals("")){
			String name=data.getFileName().trim();
			showOffLineDialog(name);
		}
	}
	
	private void showOffLineDialog(String fileName){
		// The dialog cannot be cancelled by back or by an outside touch, and the option buttons
		// are hidden. Downloading starts at once, so it closes only when downloadCallback reports
		// an end state.
		if (dialog==null) {
			dialog=new Dialog(SSettingActivity.this);
			dialog.setContentView(R.layout.dialog_offdata_layout);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		}
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		dialogtitleText=(TextView) dialog.findViewById(R.id.dialog_offdata_title);
		contentText=(TextView) dialog.findViewById(R.id.dialog_offdata_content);
		commitBtn=(Button) dialog.findViewById(R.id.dialog_offdata_commit_btn);
		cancelBtn=(Button) dialog.findViewById(R.id.dialog_offdata_cancel_btn);
		offDataBar=(ProgressBar) dialog.findViewById(R.id.activity_offdata_progressbar);
		circleBar=(ProgressBar) dialog.findViewById(R.id.activity_offdata_circlebar);
		lineView=dialog.findViewById(R.id.dialog_offdata_divider_line);
		LinearLayout optionLayout=(LinearLayout) dialog.findViewById(R.id.activity_offdata_option_layout);
		dialogtitleText.setText("温馨提示");
		String content="";
		content="作业历史数据已准备完毕，开始下载...";
		contentText.setVisibility(View.VISIBLE);
		offDataBar.setVisibility(View.INVISIBLE);
		optionLayout.setVisibility(View.INVISIBLE);//隐藏选项控件
		// A new DownloadManager is created for each call. Its callbacks arrive through
		// downloadCallback.
		downloadManager=new DownloadManager(SSettingActivity.this, downloadCallback, fileName);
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
		// When the dialog closes for any reason, the download is cancelled and downloadManager is
		// cleared, so later callbacks skip their downloadManager calls.
		dialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(downloadManager!=null){
					downloadManager.cancelDownload();
				}
				downloadManager=null;
			}
		});
	}
	
	/**
	 * Download progress, then unzip, then file overwrite. downloadCompleted starts UnFile,
	 * UnzipCompleted starts CoverFile, and coverFileCompleted ends the flow. The linear bar shows
	 * during the download and the circular one during unzip and overwrite.
	 */
	private DownloadManager.DownloadCallback downloadCallback=new DownloadManager.DownloadCallback() {
		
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
		public void downloadProgress(int progress) {
			// Each progress report makes the linear bar visible again and hides the spinner,
			// whatever state an earlier callback left.
			offDataBar.setVisibility(View.VISIBLE);
			contentText.setVisibility(View.VISIBLE);
			offDataBar.setProgress(progress);
			circleBar.setVisibility(View.GONE);
		}

		@Override
		public void downloadError() {
			// Error and cancel both close the dialog, stop the manager and show a toast. They
			// differ only in the message.
			if(dialog!=null&&dialog.isShowing()){
				dialog.dismiss();
			}
			if(downloadManager!=null){
				downloadManager.cancelDownload();
			}
			MyToastInfo.ShowToast(SSettingActivity.this, "数据下载异常，已终止");
		}

		@Override
		public void downloadCanceled() {
			if(dialog!=null&&dialog.isShowing()){
				dialog.dismiss();
			}
			if(downloadManager!=null){
				downloadManager.cancelDownload();
			}
			MyToastInfo.ShowToast(SSettingActivity.this, "已取消下载");
		}

		@Override
		public void downloadCompleted() {
			System.out.println("downloadCompleted()");
			offDataBar.setVisibility(View.GONE);
			circleBar.setVisibility(View.VISIBLE);
			contentText.setVisibility(View.VISIBLE);
			contentText.setText("作业历史数据正在更新，请稍候...");
			// Skips the unzip if the dialog was closed in the meantime and downloadManager is
			// null.
			if(downloadManager!=null){
				downloadManager.UnFile();
			}
		}

		@Override
		public void UnzipCompleted() {
			System.out.println("UnzipCompleted()");
			contentText.setText("作业历史数据正在更新，请稍候...");
			if(downloadManager!=null){
				downloadManager.CoverFile();
			}
		}

		@Override
		public void coverFileCompleted() {
			System.out.println("coverFileCompleted()");
			circleBar.setVisibility(View.GONE);
			offDataBar.setVisibility(View.GONE);
			contentText.setVisibility(View.VISIBLE);
			contentText.setText("作业历史数据正在更新，请稍候...");
			// Closing the dialog and calling cancelDownload release the manager once the files are
			// in place. The toast then reports success.
			if(dialog!=null&&dialog.isShowing()){
				dialog.dismiss();
			}
			if(downloadManager!=null){
				downloadManager.cancelDownload();
			}
			MyToastInfo.ShowToast(SSettingActivity.this, "历史数据更新完成!");
		}
		
	};
	
	/**
	 * 比对上次检测的版本信息，决定是否需要升级
	 * @param curVersion
	 */
	private void checkUpdate(String curVersion){
		// The names are compared part by part, numeric parts as numbers. So "1.10" sorts after
		// "1.9", and "1.2" against "1.10" gives a negative result. "更新"
		// appears only when the installed name sorts strictly before ConfigInfo.apk_version.
		if(UpdateManager.compareVersion(curVersion, ConfigInfo.apk_version)<=-1){
			versionUpdataText.setText("更新");
		}else{
			versionUpdataText.setText("");
		}
	}
	
	private boolean hasCarema(){
		// Returns false, with a toast, only when the device reports neither a back nor a front
		// camera.
		boolean ishas=true;
		PackageManager pm=this.getPackageManager();
		if(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)&&!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)){
			MyToastInfo.ShowToast(SSettingActivity.this, "没有发现摄像头");
			ishas=false;
		}
		return ishas;
	}
	
	private void takePhoto(){
		// The photo always goes to the same icon.jpg, and its directory is created first if
		// missing. With EXTRA_OUTPUT the camera writes the full image to that file, so the result
		// is read from the file and not from the returned Intent.
		String sdPath=GlobalPar.getTeacherPhoto()+"icon.jpg";
		mOutputFile=new File(sdPath);
		if(!mOutputFile.getParentFile().exists()){
			mOutputFile.getParentFile().mkdirs();
		}
		Uri uri=Uri.fromFile(mOutputFile);
		Intent newIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		newIntent.putExtra(MediaStore.EXTRA_OUTPUT,uri );
		startActivityForResult(newIntent, REQUEST_CODE_TAKE_PHOTO);
	}
	
	/**
	 * 裁剪图片
	 */
	private void clipPhoto(Uri uri){
		// Requests a square crop scaled to 180 × 180 px. It writes back to mOutputFile and
		// replaces the original photo.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 180);//输出图片宽，单位px
		intent.putExtra("outputY", 180);
		intent.putExtra("output", Uri.fromFile(new File(mOutputFile.getAbsolutePath())));//裁剪结果写入输出文件
		startActivityForResult(intent, REQUEST_CODE_CLIP_PHOTO);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes are ignored.
		if(requestCode==REQUEST_CODE_TAKE_PHOTO){//拍照
			onTakePhotoFinished(resultCode, data);
		}else if(requestCode==REQUEST_CODE_CLIP_PHOTO){//裁剪
			onClipPhotoFinished(resultCode, data);
		}
	}
	
	private void onTakePhotoFinished(int resultCode,Intent data){
		switch(resultCode){
		// Only RESULT_OK moves on to cropping. A cancelled capture ends the avatar change.
		case Activity.RESULT_OK:
			if(mOutputFile!=null)
				clipPhoto(Uri.fromFile(mOutputFile));
			break;
		case Activity.RESULT_CANCELED:
			break;
		}
	}
	
	private void onClipPhotoFinished(int resultCode,Intent data){
		// Any result except RESULT_CANCELED counts, as long as the file exists. The cropped file
		// is shown at once, before the upload finishes.
		if(resultCode!=Activity.RESULT_CANCELED&&mOutputFile!=null&&mOutputFile.exists()){
			Bitmap bm=BitmapFactory.decodeFile(mOutputFile.getAbsolutePath());
			userIcon.setImageBitmap(bm);
			uploadUserIcon(mOutputFile);
		}
	}
	
	private void uploadUserIcon(final File file){
		// SHOW_DIALOG and DISMISS_DIALOG go through the main-thread handler, so the wait dialog
		// covers the whole blocking upload whatever thread runs the Runnable.
		RequestExecutor.doAsync(new Runnable() {
			
			@Override
			public void run() {
				handler.sendEmptyMessage(SHOW_DIALOG);
				upLoadFile(file);
				handler.sendEmptyMessage(DISMISS_DIALOG);
			}
		});
	}
	
	/**
	 * 上传图片文件到服务器
	 * @param file
	 */
	private void upLoadFile(File file){
		List<File> data = new ArrayList<File>();
		data.add(file);
		final ArrayList<NameValuePair> formparams=new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("sessionId", MyApplication.getInstance().getUserData().getSessionId()));
		String url=null;
		// If ConfigInfo.UPLOAD_ANSWER is null or blank, the URL saved under "upload" is used. It
		// is also written back into ConfigInfo for later calls.
		url=ConfigInfo.UPLOAD_ANSWER;
		if(ConfigInfo.UPLOAD_ANSWER==null||ConfigInfo.UPLOAD_ANSWER.trim().equals("")){
			ConfigInfo.UPLOAD_ANSWER=APPUtil.getUserDataStr(SSettingActivity.this, "upload");
			url=ConfigInfo.UPLOAD_ANSWER;
		}
		String response=null;
		boolean isSubmmit=true;
		try{
			response=HttpConnecter.post2(url, formparams, data, null, false);
		}catch(Exception e){
			isSubmmit=false;
		}
		try {
			// Success needs no exception, a non-blank body and no "failure" in it. The server path
			// of the first file is then read from the "content0" key and passed to commitData. A
			// missing or blank value commits nothing.
			if(isSubmmit==true&&response!=null&&!response.trim().equals("")&&!response.trim().contains("failure")){
				JSONObject json=new JSONObject(response);
				if(data.size()>0){
					String key="content0";
					String value=JsonUtils.getStringValue(json, key);
					if(value!=null&&!value.trim().equals("")){
						commitData(value.trim());
					}
				}
			}else{
				MyToastInfo.ShowToast(SSettingActivity.this, "文件上传失败，请重试");
			}
		} catch (Exception e) {
			MyToastInfo.ShowToast(SSettingActivity.this, "文件上传后解析异常，请重试");
		}
	}
	
	/**
	 * 提交新的icon到服务器
	 * @param file
	 */
	private void commitData(String file){
		ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
		params.add(new BasicNameValuePair("v",ConfigInfo.apk_version_v));
		params.add(new BasicNameValuePair("method",ConfigInfo.getSendUserIconsMethod()));
		params.add(new BasicNameValuePair("sessionId", MyApplication.getInstance().getUserData().getSessionId()));
		params.add(new BasicNameValuePair("uid", MyApplication.getInstance().getUserData().getUser().getUid()));
		params.add(new BasicNameValuePair("icon",file));
		// As in the other requests, the signature covers all parameters before "sign" itself is
		// added.
		String sign=SignUtils.sign(params,null,"YOUR_APP_SECRET");
		params.add(new BasicNameValuePair("sign", sign));
		try {
			String resopnese=HttpConnecter.post(ConfigInfo.SERVER_URL, params);
			// Only a trimmed reply of exactly "true" counts. Any other reply changes nothing and
			// shows no message.
			if(resopnese!=null&&resopnese.trim().equals("true")){
				//替换本地登录信息中的图片路径
				UserData userData=MyApplication.getInstance().getUserData();
				if(userData!=null&&userData.getUser()!=null){
					// Keeps the in-memory user and the userData.txt file in step, so the new icon
					// path is used again without another login.
					userData.getUser().setIcon(file);
					String content=JsonUtils.objectTostring14(userData);
					if(content!=null){
						String rootPath=GlobalPar.getRoot()+"userdata.txt";
						FileCache.putStr(rootPath, content);
					}
				}
			}
		} catch (Exception e) {
			// Only an exception gets a toast. It goes through runOnUiThread because this method
			// runs inside the upload Runnable.
			runOnUiThread(new Runnable() {
				public void run() {
					MyToastInfo.ShowToast(SSettingActivity.this, "头像信息提交失败，请重试");
				}
			});
		}
	}
	
}
