/*
 * Holds process-wide state for the app: a singleton reference set in onCreate, a Volley request
 * queue built on first use, two static stacks of activities that can be finished as a group, and
 * accessors that read the signed-in user's profile from a JSON file or from preference values
 * through APPUtil. getInstance returns null until onCreate has run. checkNetworkConnection also
 * updates the static wifiType label as a side effect. The image loader is configured once at
 * startup.
 */
package com.torlaria.afterclass;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.model.UserClass;
import com.torlaria.afterclass.model.UserData;
import com.torlaria.afterclass.util.APPUtil;
import com.torlaria.afterclass.util.FileCache;
import com.torlaria.afterclass.util.JsonUtils;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;
import java.util.Stack;

public class MyApplication extends Application{

	/**
	 * Assigned in onCreate and null before that, so callers of getInstance depend on the
	 * Application having been created.
	 */
	private static MyApplication mInstance = null;		
	private RequestQueue mRequestQueue=null;		
	private UserData userdata=null;
	private List<UserClass> userclass=null;	
	private String cid=null;
	private int grade=0;
	/**
	 * Created by the first addPracticeActivity call. Because it is static, it holds activity
	 * references for the whole process until finishAllPracticeActivities clears it.
	 */
	public static Stack<Activity> finishPracticeStack;
	public static final int notifyId=101;
	public static Stack<Activity> exitAccountStack;
	public static final int MIN_CLICK_DELAY_TIME = 2000;
	public static float density=1.0f;
	public static boolean isDismiss=true;
	public static int correctType=1;
	public static boolean isTeacher=false;
	public static boolean openVoice=true;//打开或关闭语音
	/**
	 * Overwritten by checkNetworkConnection with "WIFI", "2G", "3G" or "4G". Other mobile subtypes
	 * leave the previous value in place.
	 */
	public static String wifiType="wifi";
	private ConnectivityManager connMgr=null;
	private String sname=null;
	private String sclass=null;
	private String cname=null;

	private int screenWidth=0;//屏幕宽度
	private int screenHeight=0;//屏幕高度

	/**
	 * Reads storage again on every call, so the field only caches the last value read.
	 */
	public String getCname() {
		cname=APPUtil.getUserDataStr(this,"cname");
		return cname;
	}

	public String getSname() {
		sname=APPUtil.getUserDataStr(this,"sname");
		return sname;
	}
	/**
	 * Clears only the cached field. The next getSname reads storage regardless.
	 */
	public void reSetSname() {
		this.sname=null;
	}

	public String getSclass() {
		sclass=APPUtil.getUserDataStr(this,"sclass");
		return sclass;
	}
	public void reSetSclass() {
		this.sclass=null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any other setup so that getInstance works as soon as possible.
		mInstance = this;
		connMgr=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
		initImageLoader(getApplicationContext());	
	}

	public static synchronized MyApplication getInstance() {
		return mInstance;
	}

	/**
	 * Created on first use and reused afterwards, so every caller shares one queue bound to the
	 * application context.
	 */
	public RequestQueue getRequestQueue() {
		if(mRequestQueue==null){
			mRequestQueue = Volley.newRequestQueue(this);
		}
		return mRequestQueue;
	}


	/**
	 * Reads userdata.txt under the GlobalPar root on each call and parses it into UserData. A null
	 * or blank file yields null and also clears the cached profile.
	 */
	public UserData getUserData(){		
		String userdataPath=GlobalPar.getRoot()+"userdata.txt";

		String userdatas=FileCache.getFile(userdataPath);

		if(userdatas!=null&&!userdatas.trim().equals("")){
			userdata = JsonUtils.createJsonBean(userdatas.trim(), UserData.class);
		}else userdata=null;		

		return userdata;
	}

	public void reSetUserData(){
		userdata=null;
	}


	/**
	 * Reloads from file only when no profile or class list is cached. If the file is null or
	 * blank, the result is null.
	 */
	public List<UserClass> getUserClass(){
		if(userdata==null||userdata.getUserClassList()==null){
			getUserData();
		}	
		userclass=userdata==null?null:userdata.getUserClassList();

		return userclass;
	}	

	public void reSetUserClass(){
		userclass=null;
	}

	public String getCid(){
		cid=APPUtil.getUserDataStr(this, "cid");
		return cid;
	}

	public void reSetCid(){
		cid=null;
	}

	/**
	 * A grade below 1 is treated as not loaded. For example, after reSetGrade sets 0 the next call
	 * reads storage, and a stored value of 0 is read again on every call.
	 */
	public int getGrade(){		
		if(grade<1)
			grade=APPUtil.getUserDataInt(this, "grade");
		return grade;
	}

	public void reSetGrade(){
		grade=0;
	}

	/**
	 * Activities must be registered here for finishAllPracticeActivities to close them.
	 */
	public  static void addPracticeActivity(Activity activity) {
		if (finishPracticeStack == null)
			finishPracticeStack = new Stack<Activity>();
		finishPracticeStack.add(activity);		
	}


	/**
	 * Finishes each registered activity that is not already finishing and applies the slide-out
	 * transition to it. It then empties the stack so the finished activities are no longer
	 * referenced.
	 */
	public static void finishAllPracticeActivities() {
		if(finishPracticeStack!=null){
			for (Activity activity :finishPracticeStack) { 
				if(activity!=null&&!activity.isFinishing()){
					activity.finish(); 
					activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}
			}
			finishPracticeStack.clear();
			System.gc();
		}		
	}

	public  static void addAccountActivity(Activity activity) {
		if (exitAccountStack == null)
			exitAccountStack = new Stack<Activity>();
		exitAccountStack.add(activity);		
	}
	/**
	 * Same rule as finishAllPracticeActivities, applied to the account-exit stack.
	 */
	public static void finishAllAccountActivities() {
		if(exitAccountStack!=null){
			for (Activity activity : exitAccountStack) { 
				if(activity!=null&&!activity.isFinishing()){
					activity.finish();
					activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}	
			} 
			exitAccountStack.clear();
			System.gc();
		}
	}

	/**
	 * Looks up a resource ID by name and type within this app's package. getIdentifier returns 0
	 * when no such resource exists.
	 */
	public int getRid(String name,String defType){
		int rid=getResources().getIdentifier(name, defType,"com.torlaria.afterclass");
		return rid;
	}


	/****************************************
	 * 功能描述：检查网络是否连接
	 * 返回值：
	 *   true：表示网络可用
	 *   false：表示网络不可用
	 */
	public boolean checkNetworkConnection()
	{
		// Reacquires the service if it was not obtained in onCreate.
		if(connMgr==null)
			connMgr=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);	
		// Wi-Fi is checked first, so a device connected to both Wi-Fi and mobile reports "WIFI".
		if(connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!=null){
			NetworkInfo wifiNetInfo=connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// isAvailable()：网络连接是否可用
			// isConnected()：网络连接是否已经连接
			if (wifiNetInfo.isAvailable() && wifiNetInfo.isConnected()) {
				wifiType="WIFI";
				return true;
				}
		}	
		if(connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)!=null){
			NetworkInfo mobileNetInfo= connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// TYPE_MOBILE:手机网络
			if(mobileNetInfo.isAvailable() && mobileNetInfo.isConnected()) { // 网络连接是否可用  
				// Maps the mobile subtype to a generation label. Unknown or unlisted subtypes keep
				// the previous wifiType but still count as connected.
				int type=mobileNetInfo.getSubtype();   
				switch (type) {
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:  
					break;  
				case TelephonyManager.NETWORK_TYPE_GPRS:  
				case TelephonyManager.NETWORK_TYPE_EDGE:  
				case TelephonyManager.NETWORK_TYPE_CDMA:  
					wifiType="2G";
					break;  
				case TelephonyManager.NETWORK_TYPE_UMTS:  
				case TelephonyManager.NETWORK_TYPE_HSDPA:   
				case TelephonyManager.NETWORK_TYPE_EVDO_A:  
				case TelephonyManager.NETWORK_TYPE_EVDO_0:  
			    case TelephonyManager.NETWORK_TYPE_EVDO_B:  
					wifiType="3G";
					break;  
				case TelephonyManager.NETWORK_TYPE_LTE:
					wifiType="4G";
					break;   
				default:   
					break;  
				}	
				System.out.println("mobile");
				return true;
			}
		}		
		// Reached when neither Wi-Fi nor mobile is both available and connected.
		return false;

	}

	private void initImageLoader(Context context) {
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		// Decoded images are cached in memory at no more than 228x306, in a 2 MB frequency-limited
		// cache that keeps only one size per image. LIFO order serves the most recently requested
		// images first.
		config.memoryCacheExtraOptions(228,306)
		.threadPoolSize(3)
		.threadPriority(Thread.NORM_PRIORITY-2)
		.denyCacheImageMultipleSizesInMemory()
		.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
		.memoryCacheSize(2 * 1024 * 1024)
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
		.imageDownloader(new BaseImageDownloader(context, 5 * 1000, 30 * 1000)) // connectTimeout (5 s), readTimeout (30 s)超时时间
		.writeDebugLogs()
		.build();

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config.build());
	}
	/**
	 * These read values that are stored elsewhere through APPUtil. A key that was never written
	 * gives whatever APPUtil returns for a missing key.
	 */
	public int getScreenWidth() {
		return APPUtil.getUserDataInt(this,"screenwidth");
	}
	public int getScreenHeight() {
		return APPUtil.getUserDataInt(this,"screenheight");
	}
	
	public int getCanvasWidth() {
		return APPUtil.getUserDataInt(this,"canvaswidth");	
	}
	
	public float getDensityt() {
		return APPUtil.getUserFloatPreferences(this,"densityt");	
	}
	public int getqCount() {
		return APPUtil.getUserDataInt(this,"qCount");	
	}
	/**
	 * Stores the count through APPUtil under the same key that getqCount reads.
	 */
	public void setqCount(int qCount) {
		APPUtil.setUserIntPreferences(this,"qCount",qCount);	
	}

	/**
	 * getDimensionPixelSize converts the activity_padding dimension to whole pixels for the
	 * current screen density.
	 */
	public int getSmallDp() {
		return getResources().getDimensionPixelSize(R.dimen.activity_padding);
	}
}
