/*
 * Lets a teacher pick knowledge points from two pager tabs, the shared bank on page 0 and their
 * own bank on page 1, filtered by question type. On confirm it posts the checked points to the
 * server and appends the returned questions to a per-user local cache file. initList stores each
 * tab's list in shareAllList or myAllList, and intstyle holds the type filter. save reads both
 * fields together with intent extras and the session user, and a Handler shows or hides the
 * progress dialog around the request.
 */
package com.torlaria.afterclass.activity.teacher.practice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.adapter.BankPracticePager;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.log.LogDebugger;
import com.torlaria.afterclass.model.KnowledgeItem;
import com.torlaria.afterclass.model.ParentQuestion;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyArrayUtil;
import com.torlaria.afterclass.util.FileCache;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.CustomProgressDialog;
import com.torlaria.afterclass.view.tabIndicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class BankPracticeActivity extends FragmentActivity implements View.OnClickListener{//添加题目界面

	private CustomProgressDialog pdialog = null;
	private RelativeLayout actionbar = null;
	private Button rightBtn = null;//确定
	private Button actionBarleftBtn = null;//取消
	private TextView titleText = null;
	private LinearLayout searchLayout = null;//搜索
	private Button totalBtn = null;
	private Button subjectBtn = null;
	private Button singleBtn = null;
	private Button mutlBtn = null;
	private Button judgeBtn = null;
	private RadioGroup myGroup = null;
	private ViewPager viewPager = null;
	private UnderlinePageIndicator indicator = null;
	private BankPracticePager pagerAdapter = null;
	private Button allBtn = null;
	private Button myBtn = null;
	/**
	 * Question-type filter, 0 to 4 (all, subjective, single, multiple, true/false), turned into
	 * the txType parameter by produceStyle.
	 */
	private int intstyle = 0;
	/**
	 * Message codes for the handler below; DISMISS_DIALOG hides the progress dialog and
	 * SHOW_DIALOG shows it.
	 */
	private final int DISMISS_DIALOG = -1;
	private final int SHOW_DIALOG = 0;
	/**
	 * Knowledge points for page 0 as passed to initList; reset to null whenever the type filter
	 * changes.
	 */
	private List<KnowledgeItem> shareAllList = null;
    private List<KnowledgeItem> myAllList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog cannot be cancelled by touch or back, so it stays up until the request's
		// callback dismisses it.
		if(pdialog == null){
			pdialog = new CustomProgressDialog(this);
			pdialog.setCanceledOnTouchOutside(false);
			pdialog.setCancelable(false);
		}
		setContentView(R.layout.activity_bank_practice_layout);
		// Order matters: initdata uses the views found by initview, and addListener uses the
		// indicator and the adapter that initdata creates.
		initview();
		initdata();
		addListener();
	}
	
	private void addListener(){
		//滑动viewpager
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// On page change the adapter is given the current type plus the list for that
				// page: shareAllList for page 0, myAllList for any other page.
				viewPager.setCurrentItem(arg0);
				if(arg0 == 0){
					pagerAdapter.update(arg0,  intstyle,shareAllList);
				}else{
					pagerAdapter.update(arg0,  intstyle,myAllList);
				}
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		
		//分享题目
		allBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only switches when another page is showing; tapping the tab of the current page
				// does nothing.
				if(viewPager.getCurrentItem() != 0){
					viewPager.setCurrentItem(0);
				}
			}
		});

		//我的题目
		myBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			 if(viewPager.getCurrentItem() != 1){
				viewPager.setCurrentItem(1);
			 }
			}
		});
	}
	
	private void initview(){
		actionbar = (RelativeLayout)findViewById(R.id.activity_bank_practice_bar);
		// Action-bar children are looked up inside the actionbar view rather than the whole
		// layout.
		searchLayout = (LinearLayout)actionbar.findViewById(R.id.action_bar_edit_layout);
		rightBtn = (Button)actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn = (Button)actionbar.findViewById(R.id.action_bar_left_btn);
		titleText =  (TextView)actionbar.findViewById(R.id.action_bar_title_text);
		myGroup = (RadioGroup)findViewById(R.id.activity_bank_practice_my_group);
		viewPager =(ViewPager)findViewById(R.id.activity_bank_practice_my_viewpager);
		indicator =(UnderlinePageIndicator)findViewById(R.id.activity_bank_practice_my_indicator);
		allBtn = (Button)findViewById(R.id.activity_bank_practice_all_btn);
		myBtn = (Button)findViewById(R.id.activity_bank_practice_my_btn);
		totalBtn = (Button)findViewById(R.id.activity_bank_practice_change_group1);
		subjectBtn = (Button)findViewById(R.id.activity_bank_practice_change_group2);
		singleBtn = (Button)findViewById(R.id.activity_bank_practice_change_group3);
		mutlBtn = (Button)findViewById(R.id.activity_bank_practice_change_group4);
		judgeBtn = (Button)findViewById(R.id.activity_bank_practice_change_group5);
	}
	
	private void initdata(){
		titleText.setText("题库选题");
		titleText.setVisibility(View.VISIBLE);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("确 定");
		searchLayout.setVisibility(View.GONE);
		actionBarleftBtn.setOnClickListener(this);
		totalBtn.setOnClickListener(this);
		subjectBtn.setOnClickListener(this);
		singleBtn.setOnClickListener(this);
		mutlBtn.setOnClickListener(this);
		judgeBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		pagerAdapter = new BankPracticePager(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		indicator.setViewPager(viewPager);
		indicator.setFades(false);
		// Starts on page 0 with the "全部" filter selected.
		updataViewPagerData();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.action_bar_left_btn:
			myfinish();
			break;
		case R.id.action_bar_right_btn:
			//提交选中的知识点，并把返回的题目保存到本地
			save();
			break;
		case R.id.activity_bank_practice_change_group1://全部
			// Every type button follows the same pattern: set intstyle, select only itself, drop
			// both cached lists and refresh the current page with a null list. Checks made under
			// the old type are not sent. For example, 单选 sets intstyle to 2, which save sends as
			// txType "single".
			intstyle = 0;
			totalBtn.setSelected(true);
			subjectBtn.setSelected(false);
			singleBtn.setSelected(false);
			mutlBtn.setSelected(false);
			judgeBtn.setSelected(false);
			myAllList = null;
			shareAllList =null;
			pagerAdapter.update(viewPager.getCurrentItem(), intstyle, null);
			break;
		case R.id.activity_bank_practice_change_group2://主观
			intstyle = 1;
			totalBtn.setSelected(false);
			subjectBtn.setSelected(true);
			singleBtn.setSelected(false);
			mutlBtn.setSelected(false);
			judgeBtn.setSelected(false);
			myAllList = null;
			shareAllList =null;
			pagerAdapter.update(viewPager.getCurrentItem(), intstyle, null);
			break;
		case R.id.activity_bank_practice_change_group3://单选
			intstyle = 2;
			totalBtn.setSelected(false);
			subjectBtn.setSelected(false);
			singleBtn.setSelected(true);
			mutlBtn.setSelected(false);
			judgeBtn.setSelected(false);
			myAllList = null;
			shareAllList =null;
			pagerAdapter.update(viewPager.getCurrentItem(), intstyle, null);
			break;
		case R.id.activity_bank_practice_change_group4://多选
			intstyle = 3;
			totalBtn.setSelected(false);
			subjectBtn.setSelected(false);
			singleBtn.setSelected(false);
			mutlBtn.setSelected(true);
			judgeBtn.setSelected(false);
			myAllList = null;
			shareAllList =null;
			pagerAdapter.update(viewPager.getCurrentItem(), intstyle, null);
			break;
		case R.id.activity_bank_practice_change_group5://判断
			intstyle = 4;
			totalBtn.setSelected(false);
			subjectBtn.setSelected(false);
			singleBtn.setSelected(false);
			mutlBtn.setSelected(false);
			judgeBtn.setSelected(true);
			myAllList = null;
			shareAllList =null;
			pagerAdapter.update(viewPager.getCurrentItem(), intstyle, null);
			break;
		default:break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Pushes the cached list for the visible page back into the adapter each time the screen
		// returns to the foreground.
		refreshData();
	}

	
	private void myfinish() {
		if (pdialog != null && pdialog.isShowing()) {
			pdialog.dismiss();
		}
		// Fields are nulled before finish(). The handler checks pdialog for null, so a later
		// DISMISS_DIALOG message does nothing.
		pdialog = null;
		actionbar = null;
		rightBtn = null;
		actionBarleftBtn = null;
		titleText = null;
		searchLayout = null;
		myGroup = null;
		viewPager  = null;
		indicator = null;
		pagerAdapter = null;
		allBtn = null;
		myBtn = null;
		finish();
		// Called right after finish() so the closing screen slides out to the right.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	private void save(){
		// The dialog is shown before the request is queued and hidden in both the success and
		// error callbacks.
		handler.sendEmptyMessage(SHOW_DIALOG);
		final Map<String, String> params = new HashMap<String, String>();
		params.put("appKey", "YOUR_APP_KEY");
		params.put("v", ConfigInfo.apk_version_v);
		params.put("method", ConfigInfo.getTikuItem());
		params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
		params.put("uid", MyApplication.getInstance().getUserData().getUser().getUid());
		params.put("sid", MyApplication.getInstance().getUserData().getUser().getSubject());
		params.put("pid", getPid());
		// Defaults to grade 1 when the intent has no "grade" extra, the same default getGrade
		// uses.
		params.put("gid", ""+getIntent().getIntExtra("grade", 1));
		params.put("source", getSourse());
		params.put("txType",produceStyle(intstyle));
		// shareKid and myKid each carry only the checked items with a positive count from their
		// tab.
		params.put("shareKid", produceJson(0));
		params.put("myKid", produceJson(1));
		// The signature is computed over the parameters before "sign" is added, so it does not
		// cover itself.
		String sign = SignUtils.sign(params, null, "YOUR_SIGN_SECRET");
		params.put("sign", sign);
		VolleyArrayUtil jsonRequest = new VolleyArrayUtil(ConfigInfo.SERVER_URL, new Response.Listener<JSONArray>() {  
            @Override  
            public void onResponse(JSONArray response) {  
            	LogDebugger.info("post response:"+response);
            	if(response!=null){
            		List<ParentQuestion> data = JsonUtils.createJsonToListBean(response.toString(), ParentQuestion.class);
            		if(data!=null){
            			String fileName = MyApplication.getInstance().getUserData().getUser().getUid() + "createpractice";
            			// The cache file name is the hash code of uid + "createpractice", so each
            			// user gets one fixed file under the teacher root.
            			String filePath = GlobalPar.getTeacherRoot() + fileName.hashCode() + ".txt";
            			// New questions are appended to any list already in the file. If the file
            			// yields null, the new list is written on its own.
            			List<ParentQuestion> alldata = FileCache.readObjectPq(filePath);
            			if(alldata!=null){
            				alldata.addAll(data);
            				FileCache.writeObjectPq(filePath, alldata);
            			}else{
            				FileCache.writeObjectPq(filePath, data);
            			}
            			// The screen closes only when the response parses to a non-null list;
            			// otherwise the teacher stays here with their choices.
            			myfinish();
            		}
            	}
            	// After myfinish the dialog is already dismissed and pdialog is null, so this
            	// message has no effect in that case.
            	handler.sendEmptyMessage(DISMISS_DIALOG);
            }  
        }, new Response.ErrorListener() {  
            @Override  
            public void onErrorResponse(VolleyError arg0) {  
                // On a network or server error the screen stays open and only the dialog is
                // hidden, so the teacher can press confirm again.
                System.out.println("sorry,Error");  
                handler.sendEmptyMessage(DISMISS_DIALOG);
            }  
        },params);  
  
        MyApplication.getInstance().getRequestQueue().add(jsonRequest); 
	}
	
	/**
	 * Type 0 stores the shared-bank list; any other type stores the list for the teacher's own
	 * bank.
	 */
	public void initList(int type,List<KnowledgeItem> allList){
		if(type ==0){
			 shareAllList = allList;
		 }else{
			 myAllList = allList;
		 }
	}
	
	private String produceJson(int type)
	{
		List<KnowledgeItem> items = new ArrayList<KnowledgeItem>();
		if(type ==0){
			if(shareAllList != null)
			{
				for (KnowledgeItem knowledgeItem : shareAllList) {
					// Both conditions must hold: a checked item with a count of 0 is left out, as
					// is an unchecked item with a count of 5.
					if(knowledgeItem.isChecked() && knowledgeItem.getNum() >0)
					{
						items.add(knowledgeItem);
					}
				}
			}
		}else{
			if(myAllList != null)
			{
				for (KnowledgeItem knowledgeItem : myAllList) {
					if(knowledgeItem.isChecked() && knowledgeItem.getNum() >0)
					{
						items.add(knowledgeItem);
					}
				}
			}
		}
		// When the tab's list is null or nothing qualifies, an empty list is serialized.
		return JsonUtils.objectTostring12(items);
	}
	private String produceStyle(int intstyle){
		String txStyle = "";
		// 0 and any value outside 1 to 4 give an empty string, so no type is sent to the server.
		if(intstyle == 0){
			txStyle = "";
		}else if(intstyle == 1){
			txStyle = "subjective";
		}else if(intstyle == 2){
			txStyle = "single";
		}else if(intstyle == 3){
			txStyle = "mult";
		}else if(intstyle == 4){
			txStyle = "tf";
		}
		return txStyle;
	}
	
	public int getGrade(){
		// Reads the same "grade" extra and default of 1 that save sends as gid.
		return getIntent().getIntExtra("grade", 1);
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// Consumes back and menu presses, so the cancel button in the action bar is the only way
		// off this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 刷新当前页的数据
	 */
	public void refreshData(){
		// Any exception from the direct update is swallowed, and the same update is tried once
		// more through viewPager.post, which runs it later on the UI thread. An exception on that
		// second try is not caught here.
		try {
			if (this.viewPager.getCurrentItem() == 0){
				this.pagerAdapter.update(this.viewPager.getCurrentItem(), intstyle, shareAllList);
			} else{
				this.pagerAdapter.update(this.viewPager.getCurrentItem(), intstyle, myAllList);
			}
		}catch(Exception e){
				this.viewPager.post(new Runnable() {
					@Override
					public void run() {
						if(viewPager.getCurrentItem() == 0){
							pagerAdapter.update(viewPager.getCurrentItem(), intstyle, shareAllList);
						}else{
							pagerAdapter.update(viewPager.getCurrentItem(), intstyle, myAllList);
						}
					}
				});
		}
	}
	
	public String getSourse(){
		// Fixed label that save sends as the "source" parameter.
		return "KEC云题库";
	}
	
	private void updataViewPagerData(){
		// Checks the RadioGroup's first child, which assumes the group has at least one child.
		myGroup.check(myGroup.getChildAt(0).getId());
		viewPager.setCurrentItem(0);
		// Keeps up to two pages on each side of the current one alive, so swiping between tabs
		// does not recreate them.
		viewPager.setOffscreenPageLimit(2);
		totalBtn.setSelected(true);
		subjectBtn.setSelected(false);
		singleBtn.setSelected(false);
		mutlBtn.setSelected(false);
		judgeBtn.setSelected(false);
	}
	
	public String getPid(){
		String pid = "";
		// Returns "" when there are no extras or no "pid" key; a present value is trimmed.
		if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("pid")){
			pid = getIntent().getExtras().getString("pid").trim();
		}
		return pid;
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case DISMISS_DIALOG:
				// Neither message touches the dialog once the activity is finishing.
				if (BankPracticeActivity.this != null && !BankPracticeActivity.this.isFinishing())
				{
					if (pdialog != null && pdialog.isShowing())
					{
						pdialog.dismiss();
					}
				}
				break;
			case SHOW_DIALOG:
				if (BankPracticeActivity.this != null && !BankPracticeActivity.this.isFinishing())
				{
					// Shows the dialog only if it is not already showing, so a repeated
					// SHOW_DIALOG does nothing.
					if (pdialog != null && !pdialog.isShowing())
					{
						pdialog.show();
					}
				}
				break;
			default:break;
			}
		}
	};
}
