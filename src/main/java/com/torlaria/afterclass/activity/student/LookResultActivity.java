/*
 * Shows a student's statistics for one practice set and, while the screen is visible, polls for
 * new-assignment notices. On each resume it reads pid, finish, deadline and eid from the launching
 * intent. It then either requests the statistics from the server or, with no network, parses a
 * cached JSON file; both paths hand the parsed StatisticsResult to initDataList to fill the views.
 * Check decides whether the action-bar right button offers doing or correcting the homework, using
 * a server status reply online or the deadline and finish code offline. A Timer started in
 * onResume and stopped in onPause fetches notices every ten seconds and shows them as a sliding
 * banner plus a system notification, while a Handler routes the progress-dialog and banner-hiding
 * messages.
 */
package com.torlaria.afterclass.activity.student;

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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.adapter.StudentStaticsAdapter;
import com.torlaria.afterclass.adapter.WrongndexAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.log.LogDebugger;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.NotifyData;
import com.torlaria.afterclass.model.StatisticsResult;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyStringUtil;
import com.torlaria.afterclass.network.VolleyUtil;
import com.torlaria.afterclass.service.ListViewAndHeadViewTouchLinstener;
import com.torlaria.afterclass.util.AnimationUtil;
import com.torlaria.afterclass.util.FileCache;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.CustomProgressDialog;
import com.torlaria.afterclass.view.HorizontalListView;
import com.torlaria.afterclass.view.MyCustiomListView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 查看练习结果
 */
public class LookResultActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Created and shown once in onCreate before any data arrives; later shown and dismissed only
	 * through handler messages, so the checks on isShowing live in one place.
	 */
	private CustomProgressDialog pdialog = null;
	
	private RelativeLayout actionbar = null;
	private Button rightBtn = null;
	private Button actionBarleftBtn = null;
	private TextView titleText = null;
	private LinearLayout searchLayout = null;
	
	private TextView classText = null;
	private TextView nameText = null;
	private TextView isCommitText = null;
	private TextView timeText = null;
	private TextView myfinishRateText = null;
	private TextView mycorrectRate = null;
	private TextView dingzText = null;
	
	private TextView avgTime = null;
	private TextView finshRateText = null;
	private TextView rightRateText = null;
	private TextView dingNText = null;
	
	private HorizontalListView wrongIndexListView = null;
	private TextView kNameTextView = null;
	private TextView commitText = null;
	
	private MyCustiomListView itemListView = null;
	private LinearLayout linearLayout = null;
	
	private String title = null;
	/**
	 * Practice set id read from the intent in onResume; it keys the statistics request, the status
	 * check and the offline cache file name.
	 */
	private String pid = null;
	
	/**
	 * Finish code from the intent, overwritten by the server result in initDataList; Check maps 0
	 * to a do-homework button, 2 to a correct button, 4 offline to no button, and any other value
	 * to no button.
	 */
	private int finish = 0;
	/**
	 * Deadline from the intent, compared with the stored server time when offline; it defaults to
	 * 0 when the extra is absent.
	 */
	private long deadline = 0;
	private String eid = null;
	private LinearLayout knameLayout = null;
	private LinearLayout knameIndexLayout = null;
	private LinearLayout sumaryLayout = null;
	private WrongndexAdapter indAdapter = null;
	
	private StatisticsResult result = null;
	private TextView contentText = null;
	
	private View line;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	
		super.onCreate(savedInstanceState);
		// The layout must be set before initview looks up views, and initview must run before
		// initData and addLisetener, which use those view fields.
		setContentView(R.layout.activity_statistics_layout);
		if(pdialog == null)
		{	
			pdialog = new CustomProgressDialog(this);
			pdialog.setCanceledOnTouchOutside(false);
			pdialog.setCancelable(false);
			pdialog.show();
		}
		initview();
		initData();
		addLisetener();
		
	}


	private void addLisetener() {
		// The notice banner doubles as a shortcut: tapping it hides it, opens the main student
		// screen and closes this one through myfinish.
		notifyText.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				hideView(notifyText);
				 Intent intent = new Intent();
						  intent.setClass(LookResultActivity.this, SMainActivity.class);
						  startActivity(intent);
						  myfinish();
			}
		});
		
		
	}
	
	
	

	


	/**
	 * Configures the action bar from the intent's title: the search field and right button start
	 * hidden, and the right button only reappears once Check allows it.
	 */
	private void initData() 
	{
		title =  getIntent().getStringExtra("title");
		titleText.setText("统计-"+title);
	    titleText.setVisibility(View.VISIBLE);
	    searchLayout.setVisibility(View.GONE);
	    rightBtn.setVisibility(View.GONE);
	    reSetLeftDrawable(R.drawable.back_bg);
	    actionBarleftBtn.setText(""); 
	    
	    rightBtn.setOnClickListener(this);
	    actionBarleftBtn.setOnClickListener(this);
	    
	    // The header row gets a listener built from the horizontal scroll view id and the header
	    // itself; initDataList attaches a listener built the same way to the list.
	    linearLayout.setOnTouchListener(new ListViewAndHeadViewTouchLinstener(R.id.horizontalScrollView2, linearLayout));
	    linearLayout.setBackgroundColor(Color.parseColor("#e6e6e6"));
		
		
	}
	
	
	private void initview() 
	{
		
		actionbar = (RelativeLayout) findViewById(R.id.homework_student_result_actionbar);
		rightBtn = (Button) actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn = (Button) actionbar.findViewById(R.id.action_bar_left_btn);
		titleText  = (TextView) actionbar.findViewById(R.id.action_bar_title_text);
		searchLayout = (LinearLayout) actionbar.findViewById(R.id.action_bar_edit_layout);
		
		sumaryLayout = (LinearLayout) findViewById(R.id.wrong_kname_sumary_layout);
		knameIndexLayout = (LinearLayout) findViewById(R.id.wrong_kname_index_layout);
		knameLayout = (LinearLayout) findViewById(R.id.wrong_kname_layout);
		
		classText  = (TextView) findViewById(R.id.homework_student_class_name);
		commitText = (TextView) findViewById(R.id.homework_student_commit_text);
		nameText = (TextView) findViewById(R.id.homework_student_user_name);
		isCommitText = (TextView) findViewById(R.id.homework_student_user_iscommit);
		timeText = (TextView) findViewById(R.id.homework_student_user_costtime);
		
		myfinishRateText = (TextView) findViewById(R.id.homework_student_user_finishrate);
		mycorrectRate = (TextView) findViewById(R.id.homework_student_user_correctrate);
		dingzText = (TextView) findViewById(R.id.homework_student_user_dingznum);
		
		itemListView = (MyCustiomListView) findViewById(R.id.homework_student_practice_listview);
		
		
		avgTime = (TextView) findViewById(R.id.homework_student_avgtime_text);
		finshRateText = (TextView) findViewById(R.id.homework_student_finishrate_text);
		rightRateText = (TextView) findViewById(R.id.homework_student_frightrate_text);
		dingNText = (TextView) findViewById(R.id.homework_student_dingznum_text);
		
		wrongIndexListView = (HorizontalListView) findViewById(R.id.after_practice_wrong_list);
		kNameTextView = (TextView) findViewById(R.id.wrong_kname);
		contentText = (TextView) findViewById(R.id.after_practice_content_sumary);
		notifyText = (TextView) findViewById(R.id.homework_student_result_notify);
		linearLayout = (LinearLayout) findViewById(R.id.homework_student_practice_bar_item);
		// The header cell is looked up inside the header row and relabelled so the time column
		// reads as the student's own time.
		TextView textView = (TextView) linearLayout.findViewById(R.id.t_item_staticts_usertime);
		line = findViewById(R.id.after_practice_statistics_line);
		
		
		textView.setText("个人耗时");
		
		
		
		
	}

	
	/**设置定制化的图标到左边
	 * @param rid 设置Drawable到左边的id
	 */
	private void reSetLeftDrawable(int rid)
	{
		// setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to
		// its minimum size first.
		Drawable leftDrawable = getResources().getDrawable(rid);
		 leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(),
				 leftDrawable.getMinimumHeight());
		 actionBarleftBtn.setCompoundDrawables(leftDrawable,null,null,null);
		
	}
	
	
	/**
	 * Back and Menu are consumed by returning true, so the hardware back key does nothing here;
	 * the screen is left only through the action-bar left button, the right button or the notice
	 * banner.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if( keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU  )
		{
			return true;
		}
		
		return super.onKeyDown(keyCode,event);
	}
	
	

	
	/**
	 * Common exit path: dismisses the dialog, drops view and result references, finishes with a
	 * slide-right transition and asks for a collection.
	 */
	private void myfinish() 
	{
		if(pdialog != null && pdialog.isShowing())
		{
			pdialog.dismiss();
		}
		
		 // Once these are null, any later callback that touches them must first check isFinishing,
		 // as Check and initDataList do.
		 actionbar = null;
			rightBtn = null;
			actionBarleftBtn = null;
			titleText = null;
			searchLayout = null;
			
			classText  = null;
			commitText = null;
			nameText = null;
			isCommitText = null;
			timeText = null;
			
			myfinishRateText = null;
			mycorrectRate = null;
			dingzText = null;
			
			itemListView = null;
			
			
			avgTime = null;
	    	finshRateText = null;
    		rightRateText = null;
    		dingNText = null;
       	wrongIndexListView = null;
    		kNameTextView = null;
		
    		contentText = null;
    		
    		result = null;
    		
    		 finish(); 
    		 overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    		 System.gc();
    		 
		 
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.action_bar_left_btn:
				myfinish();
				break;
				
			// Opens the homework screen with the current pid, title, finish, deadline and eid;
			// finish may already have been replaced by the server value in initDataList.
			case R.id.action_bar_right_btn:
				
				 Intent intent = new Intent();
				  intent.setClass(this, DoHomeWorkActivity.class);
				  
				  Bundle bundle = new Bundle();
				  bundle.putString("pid", pid);
				  bundle.putString("title", title);
				  bundle.putInt("finish", finish);
				  bundle.putLong("deadline", deadline);
				  bundle.putString("eid", eid);
				  intent.putExtras(bundle);
			      startActivity(intent);
			      myfinish();
			      
				break;

			default:
				break;
		}
		
	}
	
	
	
	
	/**
	 * 获取统计数据
	 */
	private void getJSONByVolley(String pid) 
	{
		// Shows the dialog again if it was dismissed; the handler ignores the request when the
		// dialog is already showing.
		handler.sendEmptyMessage(INT_PROGRESS_SHOW);
		Map<String, String> params = new HashMap<String,String>();
		params.put("appKey","YOUR_APP_KEY");
		params.put("v",ConfigInfo.apk_version_v);
		params.put("method",ConfigInfo.getStatisticsMethod());
		params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
		params.put("pid", pid);
		params.put("cid", MyApplication.getInstance().getCid());
		// The signature is computed over every other parameter, so sign must be added last; adding
		// a key after this line would leave it outside the signature.
		String sign = SignUtils.sign(params, null, "YOUR_SECRET_KEY");
		params.put("sign",sign);
		LogDebugger.info("请求题目的参数param:"+params.keySet().toString());

		VolleyUtil jsonRequest=new VolleyUtil(ConfigInfo.SERVER_URL,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						
						LogDebugger.info("post response:" + response);
						if (response != null) 
						{
							// A body that does not parse as StatisticsResult leaves result null
							// and only shows a no-data toast; the dialog is dismissed in both
							// cases.
							result = JsonUtils.createJsonBean(response.toString(), StatisticsResult.class);
							if (result != null) {
								initDataList();
							} else {
								MyToastInfo.ShowToast(LookResultActivity.this,"没有数据");
							}

						}

						handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						LogDebugger.info("onErrorResponse:"+arg0.getLocalizedMessage());
						
						// Only timeouts get a user-visible message; other errors are just logged
						// before the dialog is dismissed.
						if(arg0 instanceof TimeoutError)
						{
							MyToastInfo.ShowToast(LookResultActivity.this, "连接超时，请重新尝试");
						}
						
						handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
						
					}
				},params);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		
	}

	
	
	
	
	/**
	 * Fills every view from result; it is called from the online response and from the offline
	 * cache path, so it must cope with either source.
	 */
	protected void initDataList() 
	{
		handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
		// Skipping when finishing avoids touching views that myfinish has already set to null.
		if(result != null && this!=null && !this.isFinishing())
		{
			finish = result.getFinish();
			
			linearLayout.setFocusable(true);
			linearLayout.setClickable(true);
			itemListView.setFocusable(true);
			itemListView.setOnTouchListener(new ListViewAndHeadViewTouchLinstener(R.id.horizontalScrollView2, linearLayout));
			// The adapter is built once and afterwards fed new data, so a second load in a later
			// onResume reuses the same list adapter.
			if(practiceAdapter == null)
			{
				practiceAdapter = new StudentStaticsAdapter(this,result.getItemList(),linearLayout);
				itemListView.setAdapter(practiceAdapter);
			}
			else
			{
				practiceAdapter.changeData(result.getItemList(),linearLayout);
			}
			
			classText.setText(MyApplication.getInstance().getSclass());
			nameText.setText(MyApplication.getInstance().getUserData().getUser().getName());
			
			if(result.getSub())
			{
				isCommitText.setText("已提交");
			}
			else
			{
				isCommitText.setText("未提交");
			}
			
			
			if(result.getMyAvgTime() != null)
			{
				// The value arrives as a string of seconds; under a minute it shows seconds,
				// otherwise whole minutes by integer division, e.g. 45 gives "45秒" and 150 gives
				// 150/60 = 2, "2分钟".
				int time = Integer.parseInt(result.getMyAvgTime());
				if(time < 60)
				{
					timeText.setText(time+"秒");
				}
				else
				{
					timeText.setText(time/60+"分钟");
				}
			}
			
			if(result.getMyCompRate() != null)
			{
				myfinishRateText.setText(result.getMyCompRate()+"");
			}
			else
			{
				myfinishRateText.setText("--");
			}
			
			
			if(result.getMyRightRate() != null)
			{
				mycorrectRate.setText(result.getMyRightRate()+"");
			}
			else
			{
				mycorrectRate.setText("--");
			}
			
			// The on-time submission line is only written when both counts exist; otherwise the
			// view keeps its layout text.
			if(result.getSubNum() != null && result.getTotalNum() != null)
			{
				commitText.setText("按时提交："+result.getSubNum()+"/"+result.getTotalNum());
			}
			
			if(result.getAvgTime() != null)
			{
				// Same seconds-to-minutes rule as the personal time, e.g. 59 stays "59秒" while 119
				// truncates to "1分钟".
				int time = Integer.parseInt(result.getAvgTime());
				if(time < 60)
				{
					avgTime.setText("平均耗时："+time+"秒");
				}
				else
				{
					avgTime.setText("平均耗时："+time/60+"分钟");
				}
			}
			else
			{
				avgTime.setText("平均耗时：--");
			}
			
			
			
			if(result.getCompRate() != null)
			{
				finshRateText.setText("完成率："+result.getCompRate());
			}
			else
			{
				finshRateText.setText("完成率：--");
			}
			
			
			if(result.getRightRate() != null)
			{
				rightRateText.setText("正确率："+result.getRightRate());
			}
			else
			{
				rightRateText.setText("正确率：--");
			}
			
			
			if(result.getNeedCorrect() != null)
			{
				dingNText.setText("需订正人数："+result.getNeedCorrect());
			}
			else
			{
				dingNText.setText("需订正人数：--");
			}
			
			// A missing correction count shows 0 rather than "--", unlike the other fields.
			if(result.getCorrectNum() != null)
			{
				dingzText.setText("订正次数："+result.getCorrectNum());
			}
			else
			{
				dingzText.setText("订正次数：0");
			}
			
			// Null or empty names are skipped. A comma separates the kept names, with none after
			// the last, e.g. ["A","B","C"] gives "A,B,C". A non-null but empty list still shows the
			// section, with blank text.
			String kidsStr = "";
			if(result.getKnames() != null)
			{
				for(int i=0;i<result.getKnames().size();i++)
				{
					
					// For the last element, an empty name strips the comma left by the element
					// before it, e.g. ["A","B",""] builds "A,B," and then trims to "A,B".
					if(i == result.getKnames().size()-1)
					{
						if(result.getKnames().get(i) != null && !result.getKnames().get(i).equals("")) 
						{
							kidsStr += result.getKnames().get(i);
						}
						else if(kidsStr.endsWith(","))
						{
							kidsStr = kidsStr.substring(0, kidsStr.length()-1);
						}
					}
					else
					{
						if(result.getKnames().get(i) != null && !result.getKnames().get(i).equals(""))
						{
							kidsStr += result.getKnames().get(i)+",";
						}
						
					}
					
					
				}
				
				line.setVisibility(View.VISIBLE);
				knameLayout.setVisibility(View.VISIBLE);
				kNameTextView.setText(kidsStr);
			}
			else
			{
				knameLayout.setVisibility(View.GONE);
				
			}
			
			if(result.getContent() != null)
			{
				sumaryLayout.setVisibility(View.VISIBLE);
				contentText.setText(result.getContent());
			}
			else
			{
				sumaryLayout.setVisibility(View.GONE);
			}
			
			// The wrong-question index strip needs both lists; the adapter receives them together
			// and, as with the practice adapter, is created once and updated afterwards.
			if(result.getErrorIds() != null && result.getEids() != null)
			{
				knameIndexLayout.setVisibility(View.VISIBLE);
				if(indAdapter == null)
				{
					indAdapter = new WrongndexAdapter(this,result.getEids(),result.getErrorIds());
					wrongIndexListView.setAdapter(indAdapter);
				}
				else
				{
					indAdapter.changeData(result.getEids(),result.getErrorIds());
				}
			
				
			}
			else
			{
				knameIndexLayout.setVisibility(View.GONE);
			}
			
			
		}
		
		
	}
	
	
	private TextView notifyText = null;
	private TranslateAnimation showTranslate = null;
	private TranslateAnimation hideTranslate = null;
	/**
	 * Message codes handled by handler; 1 and 2 drive the progress dialog.
	 */
	private final int INT_PROGRESS_SHOW = 1;
	
	private final int INT_PROGRESS_DISMISS = 2;
	private StudentStaticsAdapter practiceAdapter = null;
	private Timer timer = null;
	private TimerTask task = null;
	/**
	 * Starts true and is only ever set to false in Check, so once the status check disables the
	 * right button it stays hidden for the life of this activity.
	 */
	private boolean statusFlag = true;
	/**
	 * Fires immediately and then every 10000 ms; the task itself skips the request when there is
	 * no network connection.
	 */
	private void startTimerTask() 
	{
		if(timer == null)
		{
			timer = new Timer();
		}
		// A cancelled TimerTask cannot be scheduled again, which is why stopTimerTask also nulls
		// task so that the next onResume builds a fresh one.
		if(task == null)
		{
			task = new TimerTask() {
				@Override
				public void run() {
					if(MyApplication.getInstance().checkNetworkConnection())
					{
						getNotifyVolley();
					}
				}
			};
		}
		timer.schedule(task, 0, 10000);
	}
	
	
	
	/**
	 * Fetches any pending notice for the current user and class; the parameters are signed the
	 * same way as the statistics request, with sign added last.
	 */
	private void getNotifyVolley() 
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("appKey","YOUR_APP_KEY");
		params.put("v",ConfigInfo.apk_version_v);
		params.put("method",ConfigInfo.getSNofify());
		params.put("cid", MyApplication.getInstance().getCid());
		params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
		params.put("uid", MyApplication.getInstance().getUserData().getUser().getUid());
		String sign = SignUtils.sign(params, null, "YOUR_SECRET_KEY");
		params.put("sign",sign);
		System.out.println("params-->"+params.keySet() );
		System.out.println("ConfigInfo.SERVER_URL-->"+ConfigInfo.SERVER_URL);
		VolleyUtil jsonRequest=new VolleyUtil(ConfigInfo.SERVER_URL, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				LogDebugger.info("post response:"+response);
				if(response != null)
				{
					NotifyData data = JsonUtils.createJsonBean(response.toString(), NotifyData.class);
					if(data != null)
					{
						initNotify(data);
					}
				}
				
			}
		}, new Response.ErrorListener() {

			// Failures are only printed, so a failed poll simply waits for the next ten-second
			// tick.
			@Override
			public void onErrorResponse(VolleyError arg0) 
			{
				System.out.println("sorry,Error");
			}
		}, params);

		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	
	
	/**
	 * Blank or whitespace-only notices are ignored; the text is trimmed before use.
	 */
	private void initNotify(NotifyData data) 
	{
		if(data.getNewsend() != null && !data.getNewsend().trim().equals("")) 
		{
			// The slide-in and the system notification happen only when the banner is hidden, so
			// repeated polls while it is showing just update its text.
			if(notifyText.getVisibility() == View.GONE)
			{
				showView(notifyText);
				createNotifyAction(data.getNewsend().trim());	
			}
			
			notifyText.setText(data.getNewsend().trim());
			// Each shown notice posts its own hide message three seconds later; several pending
			// messages can build up, and each one only hides the banner.
			handler.sendEmptyMessageDelayed(INT_HIDE_NOTIFY, 3000);
			
		}
		
	}
	private final int INT_HIDE_NOTIFY = 1001;
	/**
	 * Cancelling the timer stops future runs; both references are cleared so startTimerTask
	 * rebuilds them on the next resume.
	 */
	private void stopTimerTask() 
	{
		if(timer != null)
		{
			timer.cancel();
			timer=  null;
		}
		
		if(task != null)
		{
			task.cancel();
			task = null;
		}
		
	}


	@Override
	protected void onResume() 
	{
		// Intent extras are re-read on every resume, and both data loading and the timer restart
		// here, which pairs with stopTimerTask in onPause.
		super.onResume();
		SMainActivity.lastClickTime = 0;
		pid = getIntent().getStringExtra("pid");
		finish = getIntent().getIntExtra("finish", 0);
		deadline = getIntent().getLongExtra("deadline", 0);
		eid = getIntent().getStringExtra("eid");
		if(pid != null)
		{
			if(MyApplication.getInstance().checkNetworkConnection())
			{
				// Online, the statistics and the status check are sent as two independent
				// requests.
				getJSONByVolley(pid);
				Check(pid);
			}
			else
			{
				// The offline cache name joins uid, pid and class id and uses the string's
				// hashCode, which can be negative, so the file name may begin with a minus sign.
				String fileName = MyApplication.getInstance().getUserData().getUser().getUid()+pid+MyApplication.getInstance().getCid();
		        String cachePath = GlobalPar.getStudentStatisticks()+fileName.hashCode()+".txt";
		        File file = new File(cachePath);
		        
		        // Check runs before the cache read; offline it decides the right button from
		        // finish and deadline immediately.
		        Check(pid);
		        if(file.exists())
		        {
		        	String content = FileCache.getFile(cachePath);
		        	if(content != null)
		        	{
		        		result = JsonUtils.createJsonBean(content.toString(), StatisticsResult.class);
		        	}
		        	
		        	if(result != null)
		        	{
		        		initDataList();
		        	} 
		        	else 
		        	{
		        		MyToastInfo.ShowToast(LookResultActivity.this,"没有数据");
					}
		        	  
		            handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
		        }
				
				
				else
				{
					// No cache file means nothing is shown apart from this toast, and the dialog
					// is dismissed.
					MyToastInfo.ShowToast(this, "您目前没有相应的历史作业数据，请连网后在设置中下载全量历史作业数据");
					handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
				}
			}
			
		}
		
		
		
		startTimerTask();
		
		
		
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		stopTimerTask();
	}


	/**
	 * Like the right button, but it takes the eid from the argument instead of the field and
	 * applies a slide-from-right transition before calling myfinish.
	 */
	private void toDoworkActivity(String id) {
		
		 Intent intent = new Intent();
		  intent.setClass(this, DoHomeWorkActivity.class);
		  
		  Bundle bundle = new Bundle();
		  bundle.putString("pid", pid);
		  bundle.putString("title", title);
		  bundle.putString("eid", id);
		  bundle.putLong("deadline", deadline);
		  bundle.putInt("finish", finish);
		  intent.putExtras(bundle);
	      startActivity(intent);
	      overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	      myfinish();
		
	}


	@Override
	protected void onStop() {
		super.onStop();
		
		// Sent on every stop so that the dialog is not left showing when the screen goes to the
		// background; the handler drops it if the activity is already finishing.
		handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
	}
	
	
	
	/**
	 * Only acts on a visible view, so repeated calls are harmless; the animation object is created
	 * on first use and reused.
	 */
	private void hideView(View view)
	{
		if(view.getVisibility() == View.VISIBLE)
		{
			if(hideTranslate == null)
			{
				hideTranslate = AnimationUtil.getNameHideTranslate();
			}

			view.startAnimation(hideTranslate);

			// The visibility is set straight after the animation starts, and the start is what
			// plays the slide.
			view.setVisibility(View.GONE);
		}

	}


	/**
	 * The mirror of hideView: it acts only on a view that is GONE and reuses one show animation.
	 */
	private void showView(View view)
	{
		if(view.getVisibility() == View.GONE)
		{
			if(showTranslate == null)
			{
				showTranslate = AnimationUtil.getNameShowTranslate();
			}

			view.startAnimation(showTranslate);

			view.setVisibility(View.VISIBLE);
		}

	}
	
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Once the activity is finishing, every message is dropped, including the banner hide,
			// so nothing touches views that myfinish has cleared.
			if(LookResultActivity.this == null || LookResultActivity.this.isFinishing())
				return;
			
			switch (msg.what) 
			{
				case INT_PROGRESS_SHOW:
					
					// Showing is skipped when the dialog is already up, so getJSONByVolley can
					// request it after onCreate has shown it.
					if(LookResultActivity.this != null && !LookResultActivity.this.isFinishing() && pdialog != null && !pdialog.isShowing())
					{
						Log.i("info", "pdialog != null && !pdialog.isShowing()");
						pdialog.show();
					}
					
					break;
				case INT_PROGRESS_DISMISS:
					
					if(LookResultActivity.this != null && !LookResultActivity.this.isFinishing() && pdialog != null && pdialog.isShowing())
					{
						pdialog.dismiss();
					}
					break;
					
					
				case INT_HIDE_NOTIFY:
					hideView(notifyText);
					break;
					

				default:
					break;
			}
		}
	};
	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// A dialog left showing at destroy is dismissed here, and the reference is cleared so that
		// later handler messages find no dialog.
		if(pdialog != null && pdialog.isShowing())
		{
			pdialog.dismiss();
		}
		
		pdialog = null;
		
		System.gc();
	}
	
	
	
	private NotificationManager mNotificationManager = null;
	private NotificationCompat.Builder mBuilder = null;
	
	/**
	 * The manager and builder are created once and reused; the same MyApplication.notifyId is used
	 * each time, so a new notice replaces the earlier system notification.
	 */
	private void createNotifyAction(String content)
	{
		if(mNotificationManager == null)
		{
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		if(mBuilder == null)
		{
			mBuilder =  new NotificationCompat.Builder(this);
		}
		 Intent intent = new Intent(this,SMainActivity.class);
		 // Tapping the notification opens the main student screen.
		 mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
		 mBuilder.setContentTitle("课后作业").setContentText(content).setTicker("你有一份新作业需要完成!")
			.setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT)
			.setOngoing(false).setSmallIcon(R.drawable.notifyicon);
		 
		 // Because the builder is reused, defaults are always set explicitly; setDefaults(0)
		 // clears a sound left over from an earlier call when voice is turned off.
		 if(MyApplication.openVoice)
		 {
			 mBuilder.setDefaults(Notification.DEFAULT_SOUND);
		 }else
		 {
			 mBuilder.setDefaults(0);
		 }
		 mNotificationManager.notify(MyApplication.notifyId, mBuilder.build());
		
	}
	
	
	
	


	/**
	 * Decides whether the right button appears. Online, it asks the server for the practice set's
	 * status; offline, it decides at once from the stored server time, the deadline and the finish
	 * code.
	 */
	private void Check(String pid)
	{
		if (MyApplication.getInstance().checkNetworkConnection())
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("appKey", "YOUR_APP_KEY");
			params.put("v", ConfigInfo.apk_version_v);
			params.put("method", ConfigInfo.CheckStatus());
			params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
			params.put("pid", pid);
			params.put("cid", MyApplication.getInstance().getCid());
			
			String sign = SignUtils.sign(params, null, "YOUR_SECRET_KEY");
			params.put("sign", sign);
			LogDebugger.info("请求题目的参数param:" + params.keySet().toString());
			LogDebugger.info("ConfigInfo.SERVER_URL:"+ConfigInfo.SERVER_URL);

			VolleyStringUtil jsonRequest = new VolleyStringUtil(ConfigInfo.SERVER_URL, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							LogDebugger.info("post response:" + response);
							// The reply can arrive after myfinish has cleared rightBtn, so a
							// finishing activity returns before touching it.
							if(LookResultActivity.this.isFinishing())
								return;
							if (response != null)
							{
								// The reply is compared after removing quotes and surrounding
								// spaces, e.g. "\"end\"" becomes end; "end" or "timeout" disables
								// the button.
								String s = response.replace("\"", "").trim();
								
								if(s.equals("end"))
								{
									statusFlag = false;
								}
								
								if(s.equals("timeout"))
								{
									statusFlag = false;
								}
							}
							
							// With statusFlag still true, finish 0 gives "做作业", finish 2 gives
							// "去订正", and any other code hides the button.
							if(statusFlag)
							{
								if(finish == 0)
								{
									rightBtn.setVisibility(View.VISIBLE);
									rightBtn.setText("做作业");
									
								}
								else if(finish == 2)
								{
									rightBtn.setVisibility(View.VISIBLE);
									rightBtn.setText("去订正");	
								}
								else
								{
									rightBtn.setVisibility(View.GONE);	
								}
							}
							else
							{
								rightBtn.setVisibility(View.GONE);
							}
						}
					}, new Response.ErrorListener()
					{
								@Override
								public void onErrorResponse(VolleyError arg0) 
								{
									LogDebugger.info("onErrorResponse:"+ arg0.getLocalizedMessage());
								}
					}, params);
			
			MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		}
		else
		{
			// Offline, a stored server time later than deadline disables the button, e.g. with
			// deadline 0 from a missing extra, any positive server time hides it.
			if(MyApplication.getInstance().getUserData().getServerTime() > deadline)
			{
				statusFlag = false;
			}
			// Finish code 4 also disables the button offline; after these checks the same 0/2
			// mapping as the online reply applies.
			if(finish== 4)
			{
				statusFlag = false;
			}
			
			if(statusFlag)
			{
			
				if(finish == 0)
				{
					rightBtn.setVisibility(View.VISIBLE);
					rightBtn.setText("做作业");
					
				}
				else if(finish == 2)
				{
					rightBtn.setVisibility(View.VISIBLE);
					rightBtn.setText("去订正");	
				}
				else
				{
					rightBtn.setVisibility(View.GONE);
				}
		
			}
			else
			{
				rightBtn.setVisibility(View.GONE);
			}
			
		}
	}
	
	
}
