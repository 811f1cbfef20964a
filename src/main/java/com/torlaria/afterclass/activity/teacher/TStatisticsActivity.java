/*
 * Shows a teacher the statistics for one homework item (its pid from the launching intent) in
 * three switchable tabs: per student, per question and a summary that can be submitted to end the
 * homework. onCreate finds the views, reads the intent extras, then initData sets up the header
 * and loads the per-student tab. onResume fetches the chart and history data, runs the correcting
 * check and starts a 10-second notification poll that onPause stops. Every server call is a signed
 * Volley POST that falls back to a cached JSON file when offline. The progress dialog, the views
 * and the adapters are shared state: the handler shows or hides the dialog, and late callbacks
 * test views for null after onDestroy.
 */
package com.torlaria.afterclass.activity.teacher;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.adapter.StaticsByUserAdapter;
import com.torlaria.afterclass.adapter.StaticsIndexAdapter;
import com.torlaria.afterclass.adapter.TUnCommitNameAdapter;
import com.torlaria.afterclass.adapter.TUnCommitndexAdapter;
import com.torlaria.afterclass.adapter.TeacherStaticsAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.inter.ListOnClickListener;
import com.torlaria.afterclass.log.LogDebugger;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.MobileKehouAnswer;
import com.torlaria.afterclass.model.NotifyData;
import com.torlaria.afterclass.model.QuestionStatics;
import com.torlaria.afterclass.model.StaticsData;
import com.torlaria.afterclass.model.StudentStatics;
import com.torlaria.afterclass.model.Summary;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyBooleanUtil;
import com.torlaria.afterclass.network.VolleyStringUtil;
import com.torlaria.afterclass.service.ListViewAndHeadViewTouchLinstener;
import com.torlaria.afterclass.util.AnimationUtil;
import com.torlaria.afterclass.util.FileCache;
import com.torlaria.afterclass.util.FormatUtil;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.CustomProgressDialog;
import com.torlaria.afterclass.view.HorizontalListView;
import com.torlaria.afterclass.view.HorizontalListView2;
import com.torlaria.afterclass.view.MyCustiomListView;
import com.torlaria.afterclass.view.PieChartTextView1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TStatisticsActivity extends Activity implements View.OnClickListener,ListOnClickListener{
	
	private CustomProgressDialog pdialog = null;
	
	private RelativeLayout actionbar = null;
	
	private Button actionBarleftBtn = null;
	
	private TextView titleText = null;
	
	private LinearLayout searchLayout = null;
	
	private Button rightBtn = null;
	
	private RadioGroup group = null;
	
	private HorizontalListView wrongListView = null;
	
	private TextView wrongUserText = null;
	
	private EditText contentEdit = null;
	
	private Button commitBtn = null;
	
	private LinearLayout summarizeLyout = null;
	
	private View summarizeBar = null;
	
	private LinearLayout userLayout = null;
	
	private LinearLayout questionLayout = null;
	
	private ListView staticsListView = null;
	
	private MyCustiomListView itemList = null;
	
	private TextView classTextView = null;
	
	private TextView commitTextView = null;
	
	private TextView costTiemView = null;
	
	private TextView rateTextView = null;
	
	private TextView rightRateTextView = null;
	
	private TextView dingzNumTextView = null;
	
	private TextView needDingzTextView = null;
	
	private TextView errorKnames = null;
	
	private TextView commitNum = null;
	
	private TextView unCommitNum = null;
	
	private TextView sumaryText = null;
	
	private LinearLayout sumaryLayout = null;
	
	private TextView answerInfoText = null;
	
	/**
	 * Set by Check(): true shows the right-hand correcting button, false hides it.
	 */
	private boolean isCanCorrect = true;
	
	private TextView pulishTime = null;
	
	private StaticsIndexAdapter staticsIndexAdapter = null;
	
	private StaticsByUserAdapter studentAdapter = null;
	
	private TeacherStaticsAdapter staticsAdapter = null;
	
	private TUnCommitndexAdapter uCommitndexAdapter = null;
	
	private HorizontalListView2 listView = null;
	
	private PieChartTextView1 pieCharView = null;
	
	private ListView uncommitListview = null;
	
	private TUnCommitNameAdapter unCommitNameAdapter = null;
	
	/**
	 * Exercise ids from the intent, passed on to CorrectActivity and searched by listOnClicData to
	 * find the starting position; null when the intent had no extras.
	 */
	private List<String> eids = null;
	
	/**
	 * Status read from the intent; the value 4 hides the correcting button and shows the summary
	 * as read-only text instead of the editable layout.
	 */
	private int finish = 0;
	
	/**
	 * Compared with the server time when offline: once the server time is past it, correcting is
	 * not offered.
	 */
	private long deadTime = 0;
	
	/**
	 * Defaults to 1 when there are no extras, but becomes 0 when extras exist without a "type"
	 * key; 2 suppresses the correcting check, and only 1 makes the right button open
	 * CorrectActivity.
	 */
	private int type = 1;
	
	private String title = null;
	
	private String pid = null;
	
    /**
     * What values the handler understands; the two progress codes and INT_HIDE_NOTIFY must stay
     * distinct.
     */
    private final int INT_PROGRESS_SHOW=1;

    private final int INT_PROGRESS_DISMISS=2;
    
    private TextView notifyText = null;
    
    /**
     * Created by startTimerTask and cancelled and cleared by stopTimerTask, so each onResume gets
     * a new Timer and TimerTask, since a cancelled Timer cannot take new tasks.
     */
    private Timer timer = null;
    
    private TimerTask	task 		= 			null;
    
    private NotificationManager mNotificationManager = null;
    
    private NotificationCompat.Builder mBuilder = null;
    
    private TranslateAnimation showTranslate = null;
    
	private TranslateAnimation hideTranslate = null;
	
	private final int INT_HIDE_NOTIFY = 1001;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_statistics_layout);
		
		// Registers this screen so that finishAllPracticeActivities, called after a successful
		// summary submit, closes it along with the other practice screens.
		MyApplication.addPracticeActivity(this);
		// Shown at once so the user sees progress while the first requests run; INT_PROGRESS_SHOW
		// later skips showing it again while it is up.
		if(pdialog==null){
			pdialog = new CustomProgressDialog(this);
			pdialog.setCanceledOnTouchOutside(false);
			pdialog.setCancelable(false);
			pdialog.show();
		}
		// Order matters: views must exist before initData writes to them, and the extras must be
		// read first because initData uses pid, title, type and finish.
		initview();
		initBundleData(getIntent().getExtras());
		initData();
		// Listeners are attached after initData has checked the first tab, so that check does not
		// fire getByUser a second time.
		addListener();
	}

	private void addListener() {
		// Tab 0 is per student, tab 1 per question and tab 2 the summary; each switch toggles the
		// matching list and header bar and fetches that tab's data again.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId==group.getChildAt(0).getId()){
                	staticsListView.setVisibility(View.VISIBLE);
                	itemList.setVisibility(View.GONE);
                	summarizeLyout.setVisibility(View.GONE);
                	summarizeBar.setVisibility(View.GONE);
                	userLayout.setVisibility(View.VISIBLE);
                	questionLayout.setVisibility(View.GONE);
                	userLayout.setBackgroundColor(Color.parseColor("#e6e6e6"));
                	getByUser(pid);
                }else if(checkedId==group.getChildAt(1).getId()){
                	itemList.setVisibility(View.VISIBLE);
                	staticsListView.setVisibility(View.GONE);
                	summarizeLyout.setVisibility(View.GONE);
                	summarizeBar.setVisibility(View.GONE);
                	userLayout.setVisibility(View.GONE);
                	questionLayout.setVisibility(View.VISIBLE);
                	questionLayout.setBackgroundColor(Color.parseColor("#e6e6e6"));
                	getByQuestion(pid);
                }else if(checkedId==group.getChildAt(2).getId()){
                	staticsListView.setVisibility(View.GONE);
                	itemList.setVisibility(View.GONE);
                	summarizeLyout.setVisibility(View.VISIBLE);
                	summarizeBar.setVisibility(View.VISIBLE);
                	userLayout.setVisibility(View.GONE);
                	questionLayout.setVisibility(View.GONE);
                	getSummarize(pid);
                	// Same finish rule as in initData: a finished item shows the summary as plain
                	// text, otherwise as the editable layout with the commit button.
                	if(finish==4){
                	   sumaryText.setVisibility(View.VISIBLE);
                	   sumaryLayout.setVisibility(View.GONE);
                	}else{
                		sumaryText.setVisibility(View.GONE);
                    	sumaryLayout.setVisibility(View.VISIBLE);
                	}
                }
			}
		});
		
		notifyText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hideView(notifyText);
				Intent intent = new Intent();
				intent.setClass(TStatisticsActivity.this, TMainActivity.class);
				startActivity(intent);
				myfinish();
			}
		});
	}
	
	private void initData() {
		titleText.setText("统计:"+title);
		titleText.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.GONE);
		rightBtn.setVisibility(View.GONE);
		reSetLeftDrawable(R.drawable.back_bg);
		actionBarleftBtn.setText("");
		actionBarleftBtn.setOnClickListener(this);
		
		// Correcting is only checked when type is not 2 and finish is not 4; otherwise the button
		// stays hidden.
		if(type!=2&&finish!=4){
			Check();
		}else{
			rightBtn.setVisibility(View.GONE);
		}
		rightBtn.setOnClickListener(this);
		
		if(MyApplication.getInstance().getCname()!=null){
			classTextView.setText(MyApplication.getInstance().getCname());
		}
		
	    if(finish==4){
	    	sumaryText.setVisibility(View.VISIBLE);
	    	sumaryLayout.setVisibility(View.GONE);
	    }else{
	    	sumaryText.setVisibility(View.GONE);
	    	sumaryLayout.setVisibility(View.VISIBLE);
	    }
	    
	    // Checks the first radio button without a listener attached, then sets the per-student
	    // visibility by hand and loads its data directly.
	    group.check(group.getChildAt(0).getId());
	    staticsListView.setVisibility(View.VISIBLE);
    	itemList.setVisibility(View.GONE);
    	summarizeLyout.setVisibility(View.GONE);
    	summarizeBar.setVisibility(View.GONE);
    	userLayout.setVisibility(View.VISIBLE);
    	questionLayout.setVisibility(View.GONE);
	    
    	// Each header bar is linked to its horizontal scroll view so dragging the header and the
    	// list scroll them together.
    	userLayout.setOnTouchListener(new ListViewAndHeadViewTouchLinstener(R.id.horizontalScrollView1, userLayout));
    	questionLayout.setOnTouchListener(new ListViewAndHeadViewTouchLinstener(R.id.horizontalScrollView2, questionLayout));
    	userLayout.setBackgroundColor(Color.parseColor("#e6e6e6"));
    	getByUser(pid);
	}

	private void initview() {
		actionbar = (RelativeLayout) findViewById(R.id.t_statics_actionbar);
		rightBtn = (Button) actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn = (Button) actionbar.findViewById(R.id.action_bar_left_btn);
		titleText = (TextView) actionbar.findViewById(R.id.action_bar_title_text);
		searchLayout = (LinearLayout) actionbar.findViewById(R.id.action_bar_edit_layout);
		
		classTextView = (TextView) findViewById(R.id.t_classtext);
		commitTextView = (TextView) findViewById(R.id.t_committime);
		costTiemView = (TextView) findViewById(R.id.t_costtime);
		rateTextView = (TextView) findViewById(R.id.t_rate);
		rightRateTextView = (TextView) findViewById(R.id.t_rightrate);
		dingzNumTextView = (TextView) findViewById(R.id.t_dingznum);
		needDingzTextView = (TextView) findViewById(R.id.t_needdingznum);
		
		staticsListView = (ListView) findViewById(R.id.homework_teacher_practice_listview);
		group = (RadioGroup) findViewById(R.id.t_group);
		
		summarizeLyout = (LinearLayout) findViewById(R.id.homework_teacher_practice_summarize);
		summarizeBar = findViewById(R.id.t_summarize_bar);
		userLayout = (LinearLayout) findViewById(R.id.t_user_bar);
		answerInfoText = (TextView) userLayout.findViewById(R.id.statics_user_wrongindex_text);
		questionLayout = (LinearLayout) findViewById(R.id.t_question_bar);
		wrongListView = (HorizontalListView) findViewById(R.id.t_wronghistory_listview);
		wrongUserText = (TextView) findViewById(R.id.t_wrongstudent);
		contentEdit = (EditText) findViewById(R.id.t_content_edit);
		commitBtn = (Button) findViewById(R.id.t_save_question);
		
		commitNum = (TextView) findViewById(R.id.t_commit_num);
		unCommitNum = (TextView) findViewById(R.id.t_uncommit_num);
		pieCharView = (PieChartTextView1) findViewById(R.id.t_pieChartTextView);
		listView = (HorizontalListView2) findViewById(R.id.t_history_listview);
		notifyText = (TextView) findViewById(R.id.t_notify);
		sumaryText = (TextView) findViewById(R.id.t_content_text);
		sumaryLayout = (LinearLayout) findViewById(R.id.t_sumary_conent_layout);
		uncommitListview = (ListView) findViewById(R.id.t_uncommit_listview);
		errorKnames = (TextView) findViewById(R.id.t_summarize_knames);
		pulishTime = (TextView) findViewById(R.id.t_publish_time);
		itemList = (MyCustiomListView) findViewById(R.id.homework_teacher_practice_listview_by_item);
	}
	
	/**
	 * 按钮旁边的图片小图标切换
	 */
	private void reSetLeftDrawable(int rid){
		// Bounds are set to the drawable's minimum size because setCompoundDrawables, unlike the
		// intrinsic-bounds variant, draws nothing without bounds.
		Drawable leftDrawable = getResources().getDrawable(rid);
		leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(),leftDrawable.getMinimumHeight());
		actionBarleftBtn.setCompoundDrawables(leftDrawable, null, null, null);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Back and menu are consumed, so the screen can only be left through the action-bar
		 // button, the right button, the banner or a list item.
		 if (keyCode == KeyEvent.KEYCODE_BACK||
				 keyCode == KeyEvent.KEYCODE_MENU) {
			 return true;
		 }else {
			 return super.onKeyDown(keyCode, event);
		 }
	}
	
	
	/**
	 * 结束当前Activity
	 */
	private void myfinish(){
		// Clears the action-bar references before finishing and applies the same slide transition
		// as the other exits.
		actionbar = null;
		actionBarleftBtn = null;
		titleText = null;
		searchLayout = null; 
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_left_btn:
			myfinish();
			break;
		case R.id.action_bar_right_btn:
			// Only type 1 goes on to CorrectActivity at position 0 with the same pid, title,
			// deadline, eids and finish; any other type just closes the screen.
			if(type==1){
			Intent intent = new Intent();
			intent.setClass(TStatisticsActivity.this, CorrectActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("pid", pid);
			bundle.putString("title", title);
			bundle.putInt("position", 0);
			bundle.putLong("deadtime", deadTime);
			bundle.putStringArrayList("eids", (ArrayList<String>) eids);
			bundle.putInt("finish", finish);
			intent.putExtras(bundle);
			startActivity(intent);
			
			// Calls finish() directly rather than myfinish(), so the action-bar fields are not
			// cleared on this path.
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}else{
				myfinish();
			}
			break;
		default:
			break;
		}
	}
	
	private void initBundleData(Bundle bundle) {
		// Without extras only title, pid and finish are reset; type keeps its default of 1 and
		// eids stays null.
		if(bundle!=null){
			title = bundle.getString("title");
			pid = bundle.getString("pid");
			// Bundle.getInt and getLong return 0 for absent keys, so a missing finish or deadtime
			// reads as 0.
			finish = bundle.getInt("finish");
			deadTime = bundle.getLong("deadtime");
			eids = bundle.getStringArrayList("eids");
			type = bundle.getInt("type");
		}else{
			title = "";
			pid = "";
			finish = 0;
		}
	}
	
	/**
	 * 按学生统计获取
	 * @param pid	:	作业编号
	 */
	private void getByUser(String pid){
		// Online it asks the server; offline it reads the per-student cache file for this pid and
		// class id.
		if(MyApplication.getInstance().checkNetworkConnection()){
			/**
			 * 加载dialog
			 */
			handler.sendEmptyMessage(INT_PROGRESS_SHOW);
			Map<String, String> params = new HashMap<String, String>();
			params.put("appKey", "YOUR_APP_KEY");
			params.put("v", ConfigInfo.apk_version_v);
			params.put("method", ConfigInfo.resultByUser());
			params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
			params.put("pid", pid);
			params.put("cid", MyApplication.getInstance().getCid());
			// The signature is computed over every parameter put so far, so it must come after the
			// last put and before "sign" itself is added.
			String sign = SignUtils.sign(params, null, "YOUR_APP_SECRET");
			params.put("sign", sign);
			VolleyStringUtil jsonRequest = new VolleyStringUtil(
					ConfigInfo.SERVER_URL, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							LogDebugger.info("post response:" + response);
							
							// A null parse result means the body could not be turned into a
							// StudentStatics list; the dialog is dismissed in both outcomes.
							if(response!=null){
								List<StudentStatics> result = JsonUtils
										.createJsonToListBean(response.toString(), StudentStatics.class);
								if(result!=null){
									initStudentDataList(result);
								}else{
									MyToastInfo.ShowToast(TStatisticsActivity.this, "没有数据");
								}
							}
							handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							LogDebugger.info("onErrorResponse:" + error.getLocalizedMessage());
							if (error instanceof TimeoutError) {
								MyToastInfo.ShowToast(TStatisticsActivity.this, "连接超时，请重新尝试");
							}
							handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
						}
					}, params);
			MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		}else{
			handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
			// The cache file name is the hashCode of pid + class id + "byuser", so a given pid and
			// class id always map to the same file for this tab.
			String fileName = pid+MyApplication.getInstance().getCid()+"byuser";
			
			String path = GlobalPar.getTeacherStatisticks()+fileName.hashCode()+".txt";
			
			String content = FileCache.getFile(path);
			// A blank or missing cache file gives the message asking the user to download history
			// data while online.
			if(content!=null&&!content.trim().equals("")){
				List<StudentStatics> result = JsonUtils
						.createJsonToListBean(content, StudentStatics.class);
				if(result!=null){
					initStudentDataList(result);
				}else{
					MyToastInfo.ShowToast(TStatisticsActivity.this, "没有数据");
				}
			}else{
				MyToastInfo.ShowToast(TStatisticsActivity.this, "您目前没有相应的历史作业数据，请连网后在设置中下载全量历史作业数据");
			}
		}
	}

	
	/**
	 * 填充按学生统计的列表数据
	 * @param datas
	 */
	protected void initStudentDataList(List<StudentStatics> datas) {
		// Returns early when onDestroy has already cleared the views and the response arrives
		// late.
		if(answerInfoText==null) return;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) answerInfoText.getLayoutParams();
		// The answer column header starts at min_width; with more than two answer indexes per
		// student it widens. For example, if the longest list has 4 entries, the width is 4 ×
		// top_bar_height + activity_padding_small.
		params.width = getResources().getDimensionPixelSize(R.dimen.min_width);
		if(datas!=null&&datas.size()>0){
			int size = 0;
			// Finds the longest index list among students; null entries or null lists are skipped.
			for(StudentStatics statics:datas){
				if(statics!=null&&statics.getIndexList()!=null){
					if(statics.getIndexList().size()>size){
						size = statics.getIndexList().size();
					}
				}
			}
			if(size>2){
				params.width = getResources().getDimensionPixelSize(R.dimen.top_bar_height)*size+getResources().getDimensionPixelSize(R.dimen.activity_padding_small);
			}
		}
		
		answerInfoText.setLayoutParams(params);
		
		userLayout.setFocusable(true);
		userLayout.setClickable(true);
		staticsListView.setFocusable(true);
		
		staticsListView.setOnTouchListener(new ListViewAndHeadViewTouchLinstener(R.id.horizontalScrollView1, userLayout));
		// The adapter is created once and reused; later loads only swap its data so the list keeps
		// its adapter.
		if(studentAdapter==null){
			studentAdapter = new StaticsByUserAdapter(this, datas,eids,userLayout ,this);
			staticsListView.setAdapter(studentAdapter);
		}else{
			studentAdapter.changeData(datas,userLayout);
		}
	}
	
	
	/**
	 * 按题目统计获取
	 * @param pid	:	作业编号
	 */
	private void getByQuestion(String pid){
		// Same flow as getByUser but per question: server when online, else the "byquestion" cache
		// file.
		if(MyApplication.getInstance().checkNetworkConnection()){
			/**
			 * 加载dialog
			 */
			handler.sendEmptyMessage(INT_PROGRESS_SHOW);
			Map<String, String> params = new HashMap<String, String>();
			params.put("appKey", "YOUR_APP_KEY");
			params.put("v", ConfigInfo.apk_version_v);
			params.put("method", ConfigInfo.resultByQuestion());
			params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
			params.put("pid", pid);
			params.put("cid", MyApplication.getInstance().getCid());
			String sign = SignUtils.sign(params, null, "YOUR_APP_SECRET");
			params.put("sign", sign);
			LogDebugger.info("请求题目的参数param:"+params.keySet());
			VolleyStringUtil jsonRequest = new VolleyStringUtil(
					ConfigInfo.SERVER_URL, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							LogDebugger.info("post response:" + response);
							
							if(response!=null){
								List<QuestionStatics> result = JsonUtils
										.createJsonToListBean(response.toString(), QuestionStatics.class);
								if(result!=null){
									initQuestionDataList(result);
								}else{
									MyToastInfo.ShowToast(TStatisticsActivity.this, "没有数据");
								}
							}
							handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							LogDebugger.info("onErrorResponse:" + error.getLocalizedMessage());
							if (error instanceof TimeoutError) {
								MyToastInfo.ShowToast(TStatisticsActivity.this, "连接超时，请重新尝试");
							}
							handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
						}
					}, params);
			MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		}else{
			// Offline, this branch does not send INT_PROGRESS_DISMISS, so the dialog closes only
			// through another path.
			String fileName = pid+MyApplication.getInstance().getCid()+"byquestion";
			
			String path = GlobalPar.getTeacherStatisticks()+fileName.hashCode()+".txt";
			
			String content = FileCache.getFile(path);
			if(content!=null&&!content.trim().equals("")){
				List<QuestionStatics> result = JsonUtils
						.createJsonToListBean(content, QuestionStatics.class);
				if(result!=null){
					initQuestionDataList(result);
				}else{
					MyToastInfo.ShowToast(TStatisticsActivity.this, "没有数据");
				}
			}else{
				MyToastInfo.ShowToast(TStatisticsActivity.this, "您目前没有相应的历史作业数据，请连网后在设置中下载全量历史作业数据");
			}
		}
	}
	
	
	/**
	 * 填充题目统计的列表信息
	 * @param datas
	 */
	protected void initQuestionDataList(List<QuestionStatics> datas){
		// Guard against a late response after onDestroy has cleared itemList.
		if(itemList==null) return;
		
		// Links the per-question list with horizontalScrollView2 so its rows scroll sideways
		// together with questionLayout.
		itemList.setOnTouchListener(new ListViewAndHeadViewTouchLinstener(R.id.horizontalScrollView2, questionLayout));
		questionLayout.setFocusable(true);
		questionLayout.setClickable(true);
		itemList.setFocusable(true);
		
		if(staticsAdapter==null){
			staticsAdapter = new TeacherStaticsAdapter(this, datas,questionLayout,this);
			itemList.setAdapter(staticsAdapter);
		}else{
			staticsAdapter.changeData(datas,questionLayout);
		}
	}
	
	
	/**
	 * 总结
	 * @param pid	:	作业编号
	 */
	private void getSummarize(String pid){
		// Fetches the summary object (exercise ids, error ids, knowledge names, student names,
		// content); offline it uses the "summary" cache file.
		if(MyApplication.getInstance().checkNetworkConnection()){
			/**
			 * 加载dialog
			 */
			handler.sendEmptyMessage(INT_PROGRESS_SHOW);
			Map<String, String> params = new HashMap<String, String>();
			params.put("appKey", "YOUR_APP_KEY");
			params.put("v", ConfigInfo.apk_version_v);
			params.put("method", ConfigInfo.loolSummaryMethod());
			params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
			params.put("pid", pid);
			params.put("cid", MyApplication.getInstance().getCid());
			String sign = SignUtils.sign(params, null, "YOUR_APP_SECRET");
			params.put("sign", sign);
			VolleyStringUtil jsonRequest = new VolleyStringUtil(
					ConfigInfo.SERVER_URL, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							LogDebugger.info("post response:" + response);
							
							if(response!=null){
								Summary result = JsonUtils
										.createJsonBean(response.toString(), Summary.class);
								if(result!=null){
									initSummaryDataList(result);
								}else{
									MyToastInfo.ShowToast(TStatisticsActivity.this, "没有数据");
								}
							}
							handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							LogDebugger.info("onErrorResponse:" + error.getLocalizedMessage());
							if (error instanceof TimeoutError) {
								MyToastInfo.ShowToast(TStatisticsActivity.this, "连接超时，请重新尝试");
							}
							handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
						}
					}, params);
			MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		}else{
			String fileName = pid+MyApplication.getInstance().getCid()+"summary";
			
			String path = GlobalPar.getTeacherStatisticks()+fileName.hashCode()+".txt";
			
			String content = FileCache.getFile(path);
			if(content!=null&&!content.trim().equals("")){
				Summary result = JsonUtils
						.createJsonBean(content, Summary.class);
				if(result!=null){
					initSummaryDataList(result);
				}else{
					MyToastInfo.ShowToast(TStatisticsActivity.this, "没有数据");
				}
			}else{
				MyToastInfo.ShowToast(TStatisticsActivity.this, "您目前没有相应的历史作业数据，请连网后在设置中下载全量历史作业数据");
			}
		}
	}
	
	
	/**
	 * 填充总结信息
	 * @param data
	 */
	protected void initSummaryDataList(final Summary data){
		// Returns if the views were cleared by onDestroy; a null summary leaves the tab unchanged.
		if(wrongListView==null) return;
		if(data!=null){
			if(uCommitndexAdapter==null){
				uCommitndexAdapter = new TUnCommitndexAdapter(TStatisticsActivity.this, data.getEids(),data.getErrorIds());
				wrongListView.setAdapter(uCommitndexAdapter);
			}else{
				uCommitndexAdapter.changeData(data.getEids(),data.getErrorIds());
			}
		
			// The read-only text is filled here even when the editable layout is the one shown;
			// finish decides which is visible.
			if(data.getContent()!=null){
				sumaryText.setText(data.getContent().trim());
			}
			
			// Joins non-empty knowledge names with a full-width comma. For example, ["A","","B"]
			// gives "A，B"; ["A",""] first gives "A，" and the empty last entry strips the trailing
			// comma, leaving "A".
			String kidsStr = "";
			if(data.getKnames()!=null){
				for(int i=0;i<data.getKnames().size();i++){
					if(i==data.getKnames().size()-1){
						if(data.getKnames().get(i)!=null&&!data.getKnames().get(i).equals(""))
							kidsStr = kidsStr + data.getKnames().get(i);
						else if(kidsStr.endsWith("，"))
							kidsStr = kidsStr.substring(0, kidsStr.length()-1);
					}else{
						if(data.getKnames().get(i)!=null&&!data.getKnames().get(i).equals(""))
							kidsStr = kidsStr+data.getKnames().get(i)+"，";
					}
				}
			}
			errorKnames.setText(kidsStr);
			
			// Joins every student name with a full-width comma and does not skip empty entries.
			String uName = "";
			if(data.getUnames()!=null){
				for(int i=0;i<data.getUnames().size();i++){
					if(i==data.getUnames().size()-1){
						uName = uName + data.getUnames().get(i);
					}else{
						uName = uName+data.getUnames().get(i)+"，";
					}
				}
			}
			wrongUserText.setText(uName);
			
			// The listener captures this summary, so a later load replaces it with the newer data.
			commitBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Submitting is only allowed online; offline only a message is shown.
					if(MyApplication.getInstance().checkNetworkConnection()){
						String content = contentEdit.getText().toString();
						if(content!=null){
							commitSummarize(pid,data,content);
						}
					}else{
						MyToastInfo.ShowToast(TStatisticsActivity.this, "目前处于离线状态,无法终结作业");
					}
				}
			});
			
		}
	}
	
	
	/**
	 * 提交总结统计信息
	 * @param pid
	 * @param content
	 */
	private void commitSummarize(String pid,Summary data,String content) {
		// Sends the summary back with every list joined by ASCII commas, plus the teacher's text;
		// a true reply ends the homework.
		handler.sendEmptyMessage(INT_PROGRESS_SHOW);
		Map<String, String> params = new HashMap<String, String>();
		params.put("appKey", "YOUR_APP_KEY");
		params.put("v", ConfigInfo.apk_version_v);
		params.put("method", ConfigInfo.saveSummarizeMethod());
		params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
		params.put("pid", pid);
		params.put("cid", MyApplication.getInstance().getCid());
		
		// Each list is joined in order with "," and no trailing comma. For example, kids [3,7,9]
		// becomes "3,7,9"; a null list becomes an empty string.
		String kidsStr = "";
		if(data.getKids()!=null){
			for(int i=0;i<data.getKids().size();i++){
				if(i==data.getKids().size()-1){
					kidsStr = kidsStr + data.getKids().get(i);
				}else{
					kidsStr = kidsStr + data.getKids().get(i)+",";
				}
			}
		}
		params.put("kids", kidsStr);
		
		String kidNameStr = "";
		if(data.getKnames()!=null){
			for(int i=0;i<data.getKnames().size();i++){
				if(i==data.getKnames().size()-1){
					kidNameStr = kidNameStr+data.getKnames().get(i);
				}else{
					kidNameStr = kidNameStr+data.getKnames().get(i)+",";
				}
			}
		}
		params.put("knames", kidNameStr);
		
		String eidsStr = "";
		if(data.getEids()!=null){
			for(int i=0;i<data.getEids().size();i++){
				if(i==data.getEids().size()-1){
					eidsStr = eidsStr+data.getEids().get(i);
				}else{
					eidsStr = eidsStr+data.getEids().get(i)+",";
				}
			}
		}
		params.put("eids", eidsStr);
		
		String errorStr = "";
		if(data.getErrorIds()!=null){
			for(int i=0;i<data.getErrorIds().size();i++){
				if(i==data.getErrorIds().size()-1){
					errorStr = errorStr+data.getErrorIds().get(i);
				}else{
					errorStr = errorStr+data.getErrorIds().get(i)+",";
				}
			}
		}
		params.put("errorIds", errorStr);
		
		String uidStr = "";
		if(data.getUids()!=null){
			for(int i=0;i<data.getUids().size();i++){
				if(i==data.getUids().size()-1){
					uidStr = uidStr+data.getUids().get(i);
				}else{
					uidStr = uidStr+data.getUids().get(i)+",";
				}
			}
		}
		params.put("uids", uidStr);
		
		String unameStr = "";
		if(data.getUnames()!=null){
			for(int i=0;i<data.getUnames().size();i++){
				if(i==data.getUnames().size()-1){
					unameStr = unameStr+data.getUnames().get(i);
				}else{
					unameStr = unameStr+data.getUnames().get(i)+",";
				}
			}
		}
		params.put("unames", unameStr);
		
		// Content is always put, as an empty string when null, so the signed parameter set always
		// includes it.
		if(content==null){
			params.put("content", "");
		}else{
			params.put("content", content);
		}
		String sign = SignUtils.sign(params, null, "YOUR_APP_SECRET");
		params.put("sign", sign);
		LogDebugger.info("请求题目的参数param:"+params.keySet());
		VolleyBooleanUtil jsonRequest = new VolleyBooleanUtil(
				ConfigInfo.SERVER_URL, new Response.Listener<Boolean>() {
					@Override
					public void onResponse(Boolean response) {
						LogDebugger.info("post response:" + response);
						// The dialog is dismissed before the result is read, because a success
						// closes every practice screen.
						handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
						if(response!=null){
							if(response){
								MyToastInfo.ShowToast(TStatisticsActivity.this, "作业已终结");
								// Closes every registered practice screen, including this one
								// (registered in onCreate).
								MyApplication.finishAllPracticeActivities();
							}else{
								MyToastInfo.ShowToast(TStatisticsActivity.this, "终结失败");
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogDebugger.info("onErrorResponse:" + error.getLocalizedMessage());
						if (error instanceof TimeoutError) {
							MyToastInfo.ShowToast(TStatisticsActivity.this, "连接超时，请重新尝试");
						}
						handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
					}
				}, params);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	
	/**
	 * 获取统计数据
	 * @param pid
	 */
	private void getStatics(String pid){
		// Loads the submission history for the chart and the history strip; offline it reads the
		// "statistics" cache file.
		if(MyApplication.getInstance().checkNetworkConnection()){
			/**
			 * 加载dialog
			 */
			handler.sendEmptyMessage(INT_PROGRESS_SHOW);
			Map<String, String> params = new HashMap<String, String>();
			params.put("appKey", "YOUR_APP_KEY");
			params.put("v", ConfigInfo.apk_version_v);
			params.put("method", ConfigInfo.correctStatistics());
			params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
			params.put("pid", pid);
			params.put("cid", MyApplication.getInstance().getCid());
			String sign = SignUtils.sign(params, null, "YOUR_APP_SECRET");
			params.put("sign", sign);
			LogDebugger.info("请求题目的参数param:"+params.keySet());
			VolleyStringUtil jsonRequest = new VolleyStringUtil(
					ConfigInfo.SERVER_URL, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							LogDebugger.info("post cccxresponse:" + response);
							
							if(response!=null){
								List<StaticsData> result = JsonUtils
										.createJsonToListBean(response.toString(), StaticsData.class);
								if(result!=null){
									initStaticsList(result);
								}else{
									MyToastInfo.ShowToast(TStatisticsActivity.this, "没有数据");
								}
							}
							handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							LogDebugger.info("onErrorResponse:" + error.getLocalizedMessage());
							if (error instanceof TimeoutError) {
								MyToastInfo.ShowToast(TStatisticsActivity.this, "连接超时，请重新尝试");
							}
							handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
						}
					}, params);
			MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		}else{
			String fileName = pid+MyApplication.getInstance().getCid()+"statistics";
			
			String path = GlobalPar.getTeacherStatisticks()+fileName.hashCode()+".txt";
			
			String content = FileCache.getFile(path);
			if(content!=null&&!content.trim().equals("")){
				List<StaticsData> result = JsonUtils
						.createJsonToListBean(content, StaticsData.class);
				if(result!=null){
					initStaticsList(result);
				}else{
					MyToastInfo.ShowToast(TStatisticsActivity.this, "没有数据");
				}
			}else{
				MyToastInfo.ShowToast(TStatisticsActivity.this, "您目前没有相应的历史作业数据，请连网后在设置中下载全量历史作业数据");
			}
		}
	}
	
	
	
	/**
	 * 列表
	 * @param datas
	 */
	protected void initStaticsList(final List<StaticsData> datas) {
		// Dismisses the dialog itself as well, since it is also reached from the offline path,
		// which sends no dismiss of its own.
		handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
		if(listView==null) return;
		listView.setFocusable(true);
		if(staticsIndexAdapter==null){
			staticsIndexAdapter = new StaticsIndexAdapter(TStatisticsActivity.this, datas,TStatisticsActivity.this);
			listView.setAdapter(staticsIndexAdapter);
		}else {
			staticsIndexAdapter.changeData(datas);
		}
		
		// The last entry is taken as the most recent, so the chart shows it first.
		if(datas!=null&&datas.size()>0){
			//取最近这次数据
			initChart(datas.get(datas.size()-1));
			// The scroll to the last history item is delayed 150 ms so the adapter has laid out
			// its items; it checks for cleared views because it may run after onDestroy.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(listView==null||staticsIndexAdapter==null) return;
					listView.setSelection(staticsIndexAdapter.getCount()-1);
				}
			}, 150);
		}
		
	}

	/**
	 * 创建图表
	 * @param item
	 */
	private void initChart(StaticsData item) {
		if(item!=null){
			if(MyApplication.getInstance().getCname()!=null){
				classTextView.setText(MyApplication.getInstance().getCname());
			}
			
			// Fills the header labels from one history entry; the colored parts are set through
			// Html.fromHtml font tags.
			pulishTime.setText("发布时间: "+FormatUtil.longToStr(item.getCreateDate()));
			commitTextView.setText(Html.fromHtml("提交: <font color=#57bb76>"+item.getPeopleSumbitNum()+"</font>/"+item.getPeopleTotalNum()));
			// Under 60 it shows seconds, otherwise minutes as value/60. For example, 45 shows as
			// 45s and 150 as 150/60.
			if(item.getAvgCostTime()<60){
			   costTiemView.setText(Html.fromHtml("平均耗时: <font color=#57bb76>"+item.getAvgCostTime()+"</font>s"));
			}else{
			   costTiemView.setText(Html.fromHtml("平均耗时: <font color=#57bb76>"+item.getAvgCostTime()/60+"</font>m"));
			}
			// Both rates divide by the total answer count in float and truncate to int. For
			// example, 30 of 40 submitted gives 75%, and 2 right of 3 gives 66%.
			rateTextView.setText(Html.fromHtml("完成率: <font color=#57bb76>"+(int)((float)item.getAnswerSumbitNum()/item.getAnswerTotalNum()*100)+"%</font>"));
			rightRateTextView.setText(Html.fromHtml("正确率: <font color=#57bb76>"+(int)((float)item.getAnswerRightNum()/item.getAnswerTotalNum()*100)+"%</font>"));
			dingzNumTextView.setText(Html.fromHtml("订正次数: <font color=#57bb76>"+item.getDingTime()+"</font>"));
			needDingzTextView.setText(Html.fromHtml("需订正人数: <font color=#57bb76>"+item.getNeedDingNum()+"</font>"));
			
			ArrayList<Integer> angrleList = new ArrayList<Integer>();
			// The pie splits 360 degrees by the share of people who submitted. For example, 18 of
			// 24 gives 270 for submitted and 90 for the rest, and the center label shows 75%.
			int commitAnger = (int) ((float)item.getPeopleSumbitNum()/item.getPeopleTotalNum()*360);
			angrleList.add(commitAnger);
			int uncommitAnger = 360-commitAnger;
			angrleList.add( uncommitAnger);
			pieCharView.setAngrleList(angrleList);
			commitNum.setText(Html.fromHtml("已交：<font color=#57bb76>"+item.getPeopleSumbitNum()+"</font>人"));
			unCommitNum.setText(Html.fromHtml("未交：<font color=#ff8a8a>"+(item.getPeopleTotalNum()-item.getPeopleSumbitNum())+"</font>人"));
			pieCharView.setText(Html.fromHtml("提交率<font color=#57bb76><br/>"+(int)((float)item.getPeopleSumbitNum()/item.getPeopleTotalNum()*100)+"% </font>"));
			// The list of students who did not submit reuses one adapter and only changes its data
			// on later calls.
			if(unCommitNameAdapter==null){
				unCommitNameAdapter = new TUnCommitNameAdapter(this, item.getPeopleUnSumbitList());
				uncommitListview.setAdapter(unCommitNameAdapter);
			}else{
				unCommitNameAdapter.changeData(item.getPeopleUnSumbitList());
			}
		}
	}

	@Override
	public void listOnClic(int Rid, String id) {
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the screen returns, so the correcting button reflects the current server
		// state.
		if(type!=2&&finish!=4){
			Check();
		}else{
			rightBtn.setVisibility(View.GONE);
		}
		// History and chart are refreshed on every resume, not in onCreate.
		getStatics(pid);
		startTimerTask();
	}

	@Override
	public void listOnClicObject(int Rid, Object object,boolean iscorrect) {
		switch (Rid) {
		// Tapping a history item resets the adapter's selection state and redraws the chart for
		// that entry.
		case R.id.history_list_item:
			if(staticsIndexAdapter!=null){
				StaticsData item = (StaticsData) object;
				if(item!=null){
					staticsIndexAdapter.change();
					initChart(item);
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Views and adapters are cleared so callbacks that arrive later hit the null guards
        // instead of updating a dead screen.
        actionbar = null;
		actionBarleftBtn = null;
		titleText = null;
		searchLayout = null;
		rightBtn = null;
		group = null;
		wrongListView = null;
		wrongUserText = null;
		contentEdit = null;
		commitBtn = null;
		summarizeLyout = null;
		summarizeBar = null;
		userLayout = null;
		questionLayout = null;
		staticsListView = null;
		itemList = null;
		classTextView = null;
		commitTextView = null;
		costTiemView = null;
		rateTextView = null;
		rightRateTextView = null;
		dingzNumTextView = null;
		needDingzTextView = null;
		errorKnames = null;
		commitNum = null;
		unCommitNum = null;
		sumaryText = null;
		sumaryLayout = null;
		answerInfoText = null;
		pulishTime = null;
		staticsIndexAdapter = null;
		studentAdapter = null;
		staticsAdapter = null;
		uCommitndexAdapter = null;
		listView = null;
		pieCharView = null;
		uncommitListview = null;
		unCommitNameAdapter = null;
		// The dialog is dismissed if still showing before the reference is dropped, since a window
		// left showing after the Activity is destroyed is reported as leaked.
		if (pdialog != null) {
			if (pdialog.isShowing()) {
				pdialog.dismiss();
			}
		}
		pdialog = null;

		System.gc();
	}
	
	/**
	 * 消息队列
	 */
	private Handler handler = new Handler() {

		// Runs on the main thread; every case is ignored once the Activity is finishing, so late
		// messages do nothing.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(TStatisticsActivity.this==null||TStatisticsActivity.this.isFinishing()){
				return;
			}
			switch (msg.what) {
			case INT_PROGRESS_SHOW: {
				if(TStatisticsActivity.this==null||TStatisticsActivity.this.isFinishing()){
					return;
				}
				// Shows the dialog only if it exists and is not already visible; repeated show
				// requests are no-ops.
				if (pdialog == null || pdialog.isShowing()) {
					return;
				} else {
					Log.i("info", "pdialog != null && !pdialog.isShowing()");
					pdialog.show();
				}

				break;
			}
			case INT_PROGRESS_DISMISS: {
				if(TStatisticsActivity.this==null||TStatisticsActivity.this.isFinishing()){
					return;
				}
				if(pdialog!=null&&pdialog.isShowing()){
					pdialog.dismiss();
				}
				break;
			}
			// Sent 3000 ms after a notification text arrives, to slide the banner out again.
			case INT_HIDE_NOTIFY:
				hideView(notifyText);
				break;
			default:
				break;
			}
		}

	};
	
	/**
	 * 隐藏动画
	 * @param view
	 */
	private void hideView(View view) {
		// Only a visible view is animated out and set to GONE; calling it again on a hidden view
		// does nothing.
		if(view.getVisibility()==View.VISIBLE){
			if (hideTranslate == null) {
				hideTranslate = AnimationUtil.getNameHideTranslate();
			}
			view.startAnimation(hideTranslate);
			view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 显示动画
	 * @param view
	 */
	private void showView(View view) {
		// Mirror of hideView: only a GONE view is animated in, and the animation is created once
		// and reused.
		if(view.getVisibility()==View.GONE){
			if (showTranslate == null) {
				showTranslate = AnimationUtil.getNameShowTranslate();
			}
			view.startAnimation(showTranslate);
			view.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * 开启定时获取消息的定时器
	 */
	private void startTimerTask(){
		if(timer==null){
			timer = new Timer();
		}

		// The TimerTask body runs on the Timer's own thread and only queues a Volley request; the
		// response is handled by the listener, not here.
		if(task==null){
			task 		= 	new TimerTask() {
				@Override
				public void run() {
					if(MyApplication.getInstance().checkNetworkConnection()){
						getNotifyVolley();
					}
				}
			};
		}
		// Polls right away and then every 10000 ms until onPause calls stopTimerTask.
		timer.schedule(task, 0, 10000);
	}
	
	
	/**
	 * 获取通知类消息
	 */
	private void getNotifyVolley(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("appKey", "YOUR_APP_KEY");
		params.put("v", ConfigInfo.apk_version_v);
		params.put("method",ConfigInfo.getTNotify());
		params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
		// Asks for notices addressed to the logged-in user id rather than to this homework item.
		params.put("uid", MyApplication.getInstance().getUserData().getUser().getUid());
		String sign = SignUtils.sign(params, null, "YOUR_APP_SECRET");
		params.put("sign", sign);
		VolleyStringUtil jsonRequest = new VolleyStringUtil(
				ConfigInfo.SERVER_URL, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogDebugger.info("post response:" + response);
						if(response!=null){
							NotifyData data = JsonUtils.createJsonBean(response.toString(), NotifyData.class);
							if(data!=null){
								initNotify(data);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Poll errors are only printed; the next poll tries again.
						System.out.println("sorry,Error");
					}
				}, params);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	
	
	/**
	 * 初始化任务通知
	 * @param data
	 */
	private void initNotify(NotifyData data) {
		// Blank or missing text is ignored. A system notification is only posted when the banner
		// was hidden, so repeated polls while it is shown just update its text.
		if(data.getNewsend()!=null&&!data.getNewsend().trim().equals("")){
			if(notifyText.getVisibility()==View.GONE){
				showView(notifyText);
				createNotifyAction(data.getNewsend().trim());
			}
			notifyText.setText(data.getNewsend().trim());
			// Each non-empty poll queues another hide message, so the banner slides out 3 s after
			// the latest text.
			handler.sendEmptyMessageDelayed(INT_HIDE_NOTIFY, 3000);
		}
	}
	
	/**
	 * 关闭定时器
	 */
	private void stopTimerTask(){
		if(timer!=null){
			timer.cancel();
			timer = null;
		}
		
		if(task!=null){
			task.cancel();
			task = null;
		}
	}
	
	
	private void createNotifyAction(String content) {
		
		// Manager and builder are created once and reused for every notification.
		if(mNotificationManager==null){
			mNotificationManager =
	        	    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		if(mBuilder==null){
			mBuilder = new NotificationCompat.Builder(this);
		}

		Intent intent = new Intent(this, TMainActivity.class);

		// Tapping the system notification opens TMainActivity with request code 0 and no flags.
		mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));

		mBuilder
		        .setContentTitle("课后作业")
		        .setContentText(content).setTicker("你有一份新作业需要批改!")
		        .setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT)
		        .setOngoing(false).setSmallIcon(R.drawable.notifyicon);

		// Sound is added only when openVoice is set. The builder is reused, so the defaults are
		// cleared when it is not.
		if(MyApplication.openVoice){
			 mBuilder.setDefaults(Notification.DEFAULT_SOUND);
		}else{
			 mBuilder.setDefaults(0);
		}

		// Posts under MyApplication.notifyId, so a new notice replaces the earlier one with the
		// same id.
		mNotificationManager.notify(MyApplication.notifyId, mBuilder.build());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling whenever the screen leaves the foreground; onResume starts it again.
		stopTimerTask();
	}
	
	
	/**
	 * 检测是否可以批改
	 */
	private void Check(){
		// Online the server decides whether correcting may go on; offline the deadline and finish
		// status decide.
		if (MyApplication.getInstance().checkNetworkConnection()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("appKey", "YOUR_APP_KEY");
			params.put("v", ConfigInfo.apk_version_v);
			params.put("method", ConfigInfo.getCorrectContinueMethod());
			params.put("sessionId", MyApplication.getInstance()
					.getUserData().getSessionId());
			params.put("pid", pid);
			params.put("cid", MyApplication.getInstance().getCid());
			String sign = SignUtils.sign(params, null, "YOUR_APP_SECRET");
			params.put("sign", sign);
			LogDebugger.info("请求题目的参数param:"+params.keySet());
			VolleyStringUtil jsonRequest = new VolleyStringUtil(
					ConfigInfo.SERVER_URL,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							if(rightBtn==null) return;
							if (response!=null){
								// Quotes are removed from the reply, so both 1 and "1" count as
								// not allowed; any other non-null reply allows correcting, and a
								// null reply keeps the previous value.
								if(response.replace("\"", "").trim().equals("1")){
									isCanCorrect = false;
								}else{
									isCanCorrect = true;
								}
							}
							
							if(isCanCorrect){
								rightBtn.setVisibility(View.VISIBLE);
								rightBtn.setText("批作业");
							}else{
								rightBtn.setVisibility(View.GONE);
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							LogDebugger.info("onErrorResponse:" + error.getLocalizedMessage());
						}
					}, params);
			MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		}else{
			isCanCorrect = true;
			// Offline, correcting is refused once the cached server time is past deadTime or when
			// finish is 4.
			if(MyApplication.getInstance().getUserData().getServerTime()>deadTime){
				isCanCorrect = false;
			}
			
			if(finish==4){
				isCanCorrect = false;
			}
			
			// Offline, only the allowed case touches the button; otherwise it keeps its current
			// visibility.
			if(isCanCorrect){
				rightBtn.setVisibility(View.VISIBLE);
				rightBtn.setText("批作业");
			}
		}
		
	}

	@Override
	public void listOnClicData(int Rid, String uid, String eid) {
		switch (Rid) {
		// Tapping a wrong-answer index opens CorrectActivity for that student, starting at the
		// position of eid in eids, or at 0 when eid is not found; eids must be non-null here.
		case R.id.wrong_index_text:
			Intent intent = new Intent();
			intent.setClass(TStatisticsActivity.this, CorrectActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("pid", pid);
			bundle.putString("title", title);
			if(eids.indexOf(eid)>=0){
				bundle.putInt("position", eids.indexOf(eid));
			}else{
				bundle.putInt("position", 0);
			}
			bundle.putString("uid", uid);
			bundle.putLong("deadtime", deadTime);
			bundle.putStringArrayList("eids", (ArrayList<String>) eids);
			bundle.putInt("finish", finish);
			intent.putExtras(bundle);
			startActivity(intent);
			
			// Like the right-button path, it finishes with finish() and the slide transition
			// rather than myfinish().
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			break;

		default:
			break;
		}
	}

	@Override
	public void listOnClicPic(int Rid, String url, MobileKehouAnswer answer) {
		
	}

}
