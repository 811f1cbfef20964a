/*
 * Lets a teacher mark homework answers one item at a time, where an item is the work of one
 * student (uid) on one question (eid) in one practice (pid). Items are loaded from a cache file
 * named by pid, class id and deadline, or from the server, and are then shown with the student's
 * drawn trail, photos and answer cards. Marks made with the right/wrong buttons, the answer-card
 * popup, the canvas or the photo popup are written into the in-memory ParentQuestion objects and
 * saved back to the cache file. They are committed after any trail and photo files are uploaded.
 * Worker threads report back through the Handler by message code, and all screen updates happen
 * there; the needCommit, needUploadTrail, needUploadPic and needAllCommit flags record changes
 * made offline.
 */
package com.torlaria.afterclass.activity.teacher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.adapter.CameraAdapter;
import com.torlaria.afterclass.adapter.TDingzIndexAdapter;
import com.torlaria.afterclass.adapter.TManCardAdapter;
import com.torlaria.afterclass.adapter.TManCardAdapter3;
import com.torlaria.afterclass.adapter.TStudentIndexAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.fragment.ExplainFragment;
import com.torlaria.afterclass.inter.ListOnClickListener;
import com.torlaria.afterclass.log.LogDebugger;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.AnswerCard;
import com.torlaria.afterclass.model.CacheTrail;
import com.torlaria.afterclass.model.CorrectItem;
import com.torlaria.afterclass.model.CorrectResult;
import com.torlaria.afterclass.model.DrawPath;
import com.torlaria.afterclass.model.MobileKehouAnswer;
import com.torlaria.afterclass.model.MobileKehouCorrect;
import com.torlaria.afterclass.model.NotifyData;
import com.torlaria.afterclass.model.ParentQuestion;
import com.torlaria.afterclass.model.Practice;
import com.torlaria.afterclass.model.Student;
import com.torlaria.afterclass.network.HttpConnecter;
import com.torlaria.afterclass.network.RequestExecutor;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyArrayUtil;
import com.torlaria.afterclass.network.VolleyBooleanUtil;
import com.torlaria.afterclass.network.VolleyStringUtil;
import com.torlaria.afterclass.network.VolleyUtil;
import com.torlaria.afterclass.util.APPUtil;
import com.torlaria.afterclass.util.AnimationUtil;
import com.torlaria.afterclass.util.BitmapUtil;
import com.torlaria.afterclass.util.FileCache;
import com.torlaria.afterclass.util.FormatUtil;
import com.torlaria.afterclass.util.HttpDownloader;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.util.ServerUtil;
import com.torlaria.afterclass.util.Utils;
import com.torlaria.afterclass.view.CameraCanvasView;
import com.torlaria.afterclass.view.CustomProgressDialog;
import com.torlaria.afterclass.view.HorizontalListView;
import com.torlaria.afterclass.view.MyWebView;
import com.torlaria.afterclass.view.TCanvasScrollView;
import com.torlaria.afterclass.view.TCanvasView;
import com.torlaria.afterclass.view.TOptionLinearLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ListOnClickListener so the camera, resubmission-history and card adapters can call
 * back into this screen with clicks.
 */
public class CorrectActivity extends FragmentActivity implements
		OnClickListener, OnChronometerTickListener,ListOnClickListener {
	private RelativeLayout actionbar = null;
	private Button actionBarleftBtn = null;
	private TextView titleText = null;
	private LinearLayout searchLayout = null;
	private Button rightBtn = null;
	private CustomProgressDialog pdialog = null;
	private TextView subjectText = null;
	private RadioGroup group = null;
	private Button sureBtn = null;
	private TOptionLinearLayout optionLayout = null;
	private LinearLayout optionsLayout = null;
	private Button indexBtn = null;
	private Button dingzIndexBtn = null;
	private TextView indextView = null;
	private TCanvasScrollView workScrollview = null;
	private TCanvasView canvas = null;
	private ImageView drafImg = null;
	private MyWebView questionWebView = null;
	private LinearLayout correctGroup = null;
	private Button yesBtn = null;
	private Button errorBtn = null;
	private HorizontalListView carmeraList = null;
	/**
	 * Set by myfinish so that onPause does not try to save through a canvas that has already been
	 * released.
	 */
	private boolean isFilinsh = false;
	private CameraAdapter cameraAdapter = null;
	private CheckBox explainBtn = null;
	private Chronometer costTimeText = null;
	private PopupWindow dingzWindow = null;
	private PopupWindow window;
	private PopupWindow studentsWindow = null;
	private RadioGroup typeGroup = null;
	private Button studentBtn = null;
	private TextView dingzNumText = null;
	private RatingBar ratingBar = null;
	private TextView kidsTextView = null;
	private String title = null;
	private String pid = null;
	private String eid = null;
	private String uid = null;
	/**
	 * Whether the shown answer may be marked. It decides whether the canvas accepts strokes,
	 * whether the right/wrong buttons are enabled, whether the commit button shows, and whether
	 * the chronometer counts.
	 */
	private boolean isSave = false;
	/**
	 * Set to false when the server check answers "1", or, when offline, when the stored server
	 * time is later than deadTime; changeQuestion clears isSave from it.
	 */
	private boolean isCanCorrect = true;
	/**
	 * True only between onCreate and the first onResume, so that the first onResume does not
	 * repeat the Check(1) already started by initDataList.
	 */
	private boolean isFirstCreate=false;
	private HttpDownloader downloader = null;
	private ExplainFragment fragment = null;
	/**
	 * Correction strokes for one photo, filled by getPicTrail on a worker thread and drawn by
	 * showCameraPop.
	 */
	private List<DrawPath> pictrailPathList = null;
	private long deadTime = 0;
	/**
	 * Target index into eids used by the INT_SAVE_SWITCH_QUES handler case.
	 */
	private int itemEid = 0;
	/**
	 * Grid position of the last student picked in showStudentGrid; stored across recreation
	 * through onSaveInstanceState and read by INT_SAVE_SWITCH_STU.
	 */
	private int itemPositon = 0;
	/**
	 * Every item of the practice for every question and student; getPracitce finds one by the pair
	 * (eid, uid). It is also serialized back to the cache file.
	 */
	private List<ParentQuestion> allPractice;
	/**
	 * Question ids in display order from the launching bundle; currentIndex indexes this list and
	 * eid holds the id it points at.
	 */
	private List<String> eids = null;
	/**
	 * Students of the class, from memory, the student cache file or the server;
	 * currentStudentIndex indexes this list and uid holds the id it points at.
	 */
	private List<Student> students=null;
	private int currentIndex = 0;
	private int currentStudentIndex = 0;
	/**
	 * Seconds counter advanced by onChronometerTick and reset from the answer's cost time when a
	 * history entry is picked.
	 */
	private int miss = 0;
	/**
	 * Practice state from the bundle; when it is 4, Check with type 2 does not commit.
	 */
	private int finish = 0;
	private CacheTrail cache = null;
	/**
	 * Counter raised on every changeQuestion. getTrail stamps its reply with the value it saw, and
	 * INT_DRAW_TRAIL draws only when the stamp still matches, so a slow download for a previous
	 * item cannot paint over the current one.
	 */
	private int trailRequest = 0;
	private TDingzIndexAdapter dingAdapter = null;
	private TextView notifyText = null;
	private Timer timer = null;
	private TimerTask task = null;
	private NotificationManager mNotificationManager = null;
	private NotificationCompat.Builder mBuilder = null;
    private TranslateAnimation showTranslate = null;
    private TranslateAnimation hideTranslate = null;
	/**
	 * Message codes for the handler; worker threads send these so that every view change runs on
	 * the main thread.
	 */
	private final int INT_HIDE_NOTIFY = 0X3E9;
	private final int INT_PROGRESS_SHOW = 1;
	private final int INT_PROGRESS_DISMISS = 2;
	private final int INT_SWITCHER_PRACTICE = 8;
	private final int INT_FINISH = 31;
	private final int INT_DRAW_TRAIL = 40;
	private final int INT_SAVE_DRAW_TRAIL = 0X31;
	private final int INT_SAVE_PRE_STU=0X2C;
	private final int INT_SAVE_PRE_QUES =0X2D;
	private final int INT_SAVE_NEXT_STU=0X2E;
	private final int INT_SAVE_NEXT_QUES =0X2F;
	private final int INT_SAVE_SWITCH_QUES =0X30;
	private final int INT_SAVE_SWITCH_STU =0X32;
	private final int INT_TIPS =0X33;
	private final int INT_STUDENT_STATUS=0X34;
	private final int INT_TO_STATISTICS=0X35;
	private final int INT_CHANGE_CAMERA_LIST=0X36;
	private final int INT_SAVE_SWITCH_TYPE=0X37;
	private final int INT_OUTOFMEMORYERROR=0X38;
	private final int INT_DRAW_PICTRAIL=0X39;
	private final int INT_SHOW_SURE=0X3A;
	private final int INT_SHOW_SURE2=0X3B;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_correct_homework_layout);
		// Restores the student-grid position kept by onSaveInstanceState after the activity is
		// recreated.
		if (savedInstanceState != null) {
			itemPositon = savedInstanceState.getInt("itemPositon");
		}
		// Copies the stored marking mode, teacher flag and sound setting into static MyApplication
		// fields, which initData, the type listener and createNotifyAction read.
		MyApplication.addPracticeActivity(this);
		MyApplication.correctType = APPUtil.getUserDataInt(this,
				"correctType");
		MyApplication.isTeacher = APPUtil.getUserDataBoolean(this,
				"teacherType");
		MyApplication.openVoice = APPUtil.getUserDataBoolean(this,
				"voice");
		// Canvas width is stored as screen width minus padding; getPicTrail changes it for the
		// photo canvas and the photo popup's dismiss listener puts this value back.
		APPUtil.setUserIntPreferences(
				this,
				"canvaswidth",
				MyApplication.getInstance().getScreenWidth()
						- getResources().getDimensionPixelSize(
								R.dimen.activity_padding));
		ServerUtil.getServerInfo(this);
		isFirstCreate=true;	
		// The dialog cannot be cancelled, so it blocks the screen until a loading path sends
		// INT_PROGRESS_DISMISS.
		if (pdialog==null) {
			pdialog = new CustomProgressDialog(this);
			pdialog.setCanceledOnTouchOutside(false);	
			pdialog.setCancelable(false);
			pdialog.show();
		}	
		// Order matters: views must exist before initData uses them, and initBundleData must set
		// pid, eids, currentIndex and deadTime before initDataList picks eid and starts the check.
		// Listeners are added last, so the initial checks made in initData do not fire them.
		initview();
		initBundleData(getIntent().getExtras());
		initData();
		initDataList();
		addListener();
	}

	private void addListener() {
		// The pen/eraser choice switches the canvas between drawing and erasing and closes the
		// explanation panel.
		group.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.t_pen_btn) {
					canvas.setRubber(false);
					hideFragment();
				} else if (checkedId == R.id.t_eraser_btn) {
					canvas.setRubber(true);
					hideFragment();
				}
			}
		});
		// The first radio child selects marking by student (type 1): it enables the student
		// picker, saves the current trail and then jumps to the first student through
		// changeSaveFile type 7. The second child selects marking by question (type 2) and
		// disables the picker. Either choice is stored as a preference.
		typeGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == group.getChildAt(0).getId()) {
					MyApplication.correctType = 1;
					studentBtn.setEnabled(true);
					showNameTriangle();
					changeSaveFile(getPracitce(), false, 7);				
				} else if (checkedId == group.getChildAt(1).getId()) {
					MyApplication.correctType = 2;
					studentBtn.setEnabled(false);
					hideNameTriangle();
				}
				APPUtil.setUserIntPreferences(CorrectActivity.this,
						"correctType", MyApplication.correctType);
			}

		});
		// Acts only when the button is not already selected and items are loaded, so a second tap
		// neither marks the card again nor shows the commit button again.
		yesBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!yesBtn.isSelected()&&allPractice!=null) {
					yesBtn.setSelected(true);
					saveCorrectResult(true);
					errorBtn.setSelected(false);
				}
			}
		});
		errorBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!errorBtn.isSelected()&&allPractice!=null) {
					errorBtn.setSelected(true);
					saveCorrectResult(false);
					yesBtn.setSelected(false);
				}
			}
		});
		notifyText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideView(notifyText);
				myfinish();
			}
		});
	}

	/**
	 * Binds every view; the canvas, draft image and question web view live inside the scroll view
	 * and are looked up through it.
	 */
	private void initview() {
		actionbar = (RelativeLayout) findViewById(R.id.t_correct_actionbar);
		rightBtn = (Button) actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn = (Button) actionbar.findViewById(R.id.action_bar_left_btn);
		titleText = (TextView) actionbar.findViewById(R.id.action_bar_title_text);
		searchLayout = (LinearLayout) actionbar.findViewById(R.id.action_bar_edit_layout);
		subjectText = (TextView) findViewById(R.id.t_question_type);
		group = (RadioGroup) findViewById(R.id.t_group_layout);
		sureBtn = (Button) findViewById(R.id.t_save_button);
		optionLayout = (TOptionLinearLayout) findViewById(R.id.t_question_option_layout);
		optionsLayout = (LinearLayout) findViewById(R.id.t_question_options_layout);
		indexBtn = (Button) findViewById(R.id.t_question_index_btn);
		dingzIndexBtn = (Button) findViewById(R.id.t_time_btn);
		indextView = (TextView) findViewById(R.id.t_question_index);
		workScrollview = (TCanvasScrollView) findViewById(R.id.t_item_content);
		canvas = (TCanvasView) workScrollview
				.findViewById(R.id.tanswer_canvas_view);
		drafImg = (ImageView) workScrollview.findViewById(R.id.answer_draf_img);
		questionWebView = (MyWebView) workScrollview
				.findViewById(R.id.tquestion_web_view);
		correctGroup = (LinearLayout) findViewById(R.id.t_correct_group);
		carmeraList = (HorizontalListView) findViewById(R.id.t_camera_list);
		explainBtn = (CheckBox) findViewById(R.id.t_explain_btn);
		costTimeText = (Chronometer) findViewById(R.id.do_homework_costtime);
		typeGroup = (RadioGroup) findViewById(R.id.t_correct_type);
		studentBtn = (Button) findViewById(R.id.t_commit_student_name);
		dingzNumText = (TextView) findViewById(R.id.t_commit_dingznum);
		ratingBar = (RatingBar) findViewById(R.id.t_question_ratingbar);
		kidsTextView = (TextView) findViewById(R.id.t_question_knowledgs_text);
		notifyText=(TextView) findViewById(R.id.t_correct_notify);
		yesBtn=(Button) findViewById(R.id.t_correct_right);
		errorBtn=(Button) findViewById(R.id.t_correct_error);
	}

	/**
	 * Applies the stored marking mode to the type group and the student button before any listener
	 * is attached, then wires the action bar, the chronometer and the canvas handler.
	 */
	private void initData() {
		if (MyApplication.correctType == 1) {
			typeGroup.check(typeGroup.getChildAt(0).getId());
			studentBtn.setEnabled(true);
			showNameTriangle();
		} else {
			typeGroup.check(typeGroup.getChildAt(1).getId());
			studentBtn.setEnabled(false);
			hideNameTriangle();
		}
		titleText.setText(title);
		titleText.setVisibility(View.VISIBLE);
		rightBtn.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.GONE);
		actionBarleftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		explainBtn.setOnClickListener(this);
		studentBtn.setSelected(false);
		canvas.bringToFront();
		group.check(group.getChildAt(0).getId());
		reSetLeftDrawable(R.drawable.back_bg);
		actionBarleftBtn.setText("");
		rightBtn.setText("统计");
		costTimeText.setOnChronometerTickListener(this);
		studentBtn.setOnClickListener(this);
		sureBtn.setOnClickListener(this);
		// The canvas gets the activity handler, so it can post messages such as
		// INT_SAVE_DRAW_TRAIL.
		canvas.setHandler(handler);
		group.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_left_btn:
			if (!Utils.isFastClick()) {
				if (fragment != null && !fragment.isHidden()) {
					hideFragment();
				} else {
					if (this!=null && !this.isFinishing()) {
						// The left button is unhooked before saving, so a second tap cannot start
						// another save-and-finish while the first one is running.
						actionBarleftBtn.setOnClickListener(null);
						saveTrail(getPracitce(), true);
					}
				}
			}
			break;
		case R.id.action_bar_right_btn:
			if (!Utils.isFastClick()) {
				if (fragment != null && !fragment.isHidden()) {
					hideFragment();
				} else {
					ToStaticsActivity(getPracitce(), true);
				}
			}
			break;
		case R.id.t_commit_student_name:
			if (!Utils.isFastClick()) {
				if (fragment != null && !fragment.isHidden()) {
					hideFragment();
				} else {
					getStudentCacheData(false);
				}
			}
			break;
		// The explanation toggle follows the checkbox state, and does nothing when no item matches
		// the current eid and uid.
		case R.id.t_explain_btn:
			ParentQuestion pq = getPracitce();
			if (pq != null) {
				if (explainBtn.isChecked()) {
					if (fragment == null || fragment.isHidden()) {
						switfragment(pq);
					}
				} else {
					if (fragment != null && !fragment.isHidden()) {
						hideFragment();
					}
				}
			}
			break;
		case R.id.t_save_button:
			if (!Utils.isFastClick()) {
				if (fragment != null && !fragment.isHidden()) {
					hideFragment();
				} else {
					// Commit goes through Check with type 2, so the server is asked again whether
					// marking is still allowed before anything is sent.
					if (MyApplication.getInstance().checkNetworkConnection()) {
						Check(2,true);
					} else {
						MyToastInfo
								.ShowToast(
										this,
										"当前网络异常，无法提交批改，批改数据将暂存于设备，请连网后统一提交!");
					}
				}
			}
			break;
		}
	}

	/**
	 * Marks the first answer card of the latest history entry as right (1) or wrong (2); 0 means
	 * unmarked. When no card is left at 0, the commit button is shown, and when offline the
	 * needCommit flag records whether a full commit is pending. For example, cards [0,0] become
	 * [1,0], isCommit stays false and needCommit is set to 0.
	 */
	private void saveCorrectResult(boolean isCorrectResult) {
		ParentQuestion pq=getPracitce();
		if (pq.getHistoryList()!=null&&pq.getHistoryList().size()>0) {
			MobileKehouAnswer answer=pq.getHistoryList().get(pq.getHistoryList().size()-1);
			if (answer!=null&&answer.getAnswerCardList().size()>0) {
				AnswerCard card=answer.getAnswerCardList().get(0);
				if (isCorrectResult) {
					card.setResultInt(1);
				}else {
					card.setResultInt(2);
				}
				boolean isCommit=true;
				for (AnswerCard item:answer.getAnswerCardList()){
					if (item.getResultInt()==0) {
						isCommit=false;
						break;
					}
				}
				if (isCommit) {
					handler.sendEmptyMessage(INT_SHOW_SURE);
				}
				if (!MyApplication.getInstance().checkNetworkConnection()) {
					if (isCommit) {
						pq.setNeedCommit(1);
					}else {
						pq.setNeedCommit(0);
					}			
				}				
			}
		}		
	}

	/**
	 * Asks the server for every item of the practice. The raw response is stored as the cache file
	 * named by the hash of pid, class id and deadTime joined as text, and the students are then
	 * loaded with flag true, which selects a student and shows the question.
	 */
	private void getAllPractice() {
		if (MyApplication.getInstance().checkNetworkConnection()) {
			handler.sendEmptyMessage(INT_PROGRESS_SHOW);
			Map<String, String> params = new HashMap<String, String>();
			params.put("appKey", "YOUR_APP_KEY");
			params.put("v", ConfigInfo.apk_version_v);
			params.put("method", "find.kehou_teacher_examItems");
			params.put("sessionId", MyApplication.getInstance().getUserData()
					.getSessionId());
			params.put("pid", pid);
			params.put("cid", MyApplication.getInstance().getCid());
			String sign = SignUtils.sign(params, null,
					"YOUR_APP_SECRET");
			params.put("sign", sign);
			LogDebugger.info("请求题目的参数param:" + params.keySet());
			VolleyStringUtil jsonRequest = new VolleyStringUtil(
					ConfigInfo.SERVER_URL,  new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							LogDebugger.info("post response:" + response);
							if (response != null) {
								allPractice = JsonUtils
										.createJsonToListBean(response.toString(), ParentQuestion.class);
								String filename = pid+MyApplication.getInstance().getCid()+deadTime;
								String filePath = GlobalPar.getTeacherQue()+filename.hashCode()+".txt";
								FileCache.putStr(filePath, response.toString());
								getStudentCacheData(true);
							} else {
								handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError arg0) {
							LogDebugger.info("onErrorResponse:"
									+ arg0.getLocalizedMessage());
							if (arg0 instanceof TimeoutError) {
								MyToastInfo.ShowToast(CorrectActivity.this, "连接超时，请重新尝试");
							}
							handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
						}

					}, params);
			MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		} else {
			// Offline, with no cache file, only a hint is shown; nothing is loaded and the dialog
			// is closed.
			String filename =pid+MyApplication.getInstance().getCid()+deadTime;
			String path = GlobalPar.getTeacherQue()+filename.hashCode()+".txt";
			File file = new File(path);
			if (!file.exists()) {
				MyToastInfo.ShowToast(this, "您目前没有相应的历史作业数据，请连网后在设置中下载全量历史作业数据");
			}
			handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
		}
	}

	/**
	 * Asks the server whether marking is still allowed, then continues by type. Type 1 loads the
	 * items if they are not loaded yet; any other type commits, either the current item when
	 * isSingle is true or every finished item, but only when allowed and finish is not 4.
	 */
	private void Check(final int type, final boolean isSingle) {
		if (MyApplication.getInstance().checkNetworkConnection()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("appKey", "YOUR_APP_KEY");
			params.put("v", ConfigInfo.apk_version_v);
			params.put("method", ConfigInfo.getCorrectContinueMethod());
			params.put("sessionId", MyApplication.getInstance().getUserData()
					.getSessionId());
			params.put("pid", pid);
			params.put("cid", MyApplication.getInstance().getCid());
			String sign = SignUtils.sign(params, null,
					"YOUR_APP_SECRET");
			params.put("sign", sign);
			LogDebugger.info("请求题目的参数param:" + params.keySet());
			VolleyStringUtil jsonRequest = new VolleyStringUtil(
					ConfigInfo.SERVER_URL,  new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							LogDebugger.info("post response:" + response);
							LogDebugger.info("tt");
							// a reply of "1" means correcting is no longer allowed
							if (response != null) {
								// Quotes are stripped first, so both 1 and "1" as the raw body
								// count as the refusal.
								String temp=response.replace("\"", "");
								temp=temp.trim();
								if (temp.equals("1")) {
									isCanCorrect=false;
								}else {
									isCanCorrect=true;
								}
							} 
							if (type==1) {
								if (allPractice==null) {
									getdata();
								}
							}else {
								if (isCanCorrect&&finish!=4) {
									if (isSingle) {
										commitCorrect(getPracitce(), false);
									}else {
										allCommit();
									}
								}
							}
							handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError arg0) {
							LogDebugger.info("onErrorResponse:"
									+ arg0.getLocalizedMessage());
							if (arg0 instanceof TimeoutError) {
								MyToastInfo.ShowToast(CorrectActivity.this, "连接超时，请重新尝试");
							}
							handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
						}
					}, params);
			MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		} else {
			// Offline, only the initial load continues: the deadline is compared with the last
			// known server time instead of asking the server, and a commit request is dropped.
			if (type==1) {
				isCanCorrect = true;
				if (MyApplication.getInstance().getUserData().getServerTime() > deadTime) {
					isCanCorrect = false;
				}
				if (allPractice==null) {
					getdata();
				}
			}
		}
	}

	

	/**
	 * Takes students from memory, then from the student cache file, then from the server. Flag
	 * true selects a student and shows the question; flag false computes each student's status and
	 * opens the student grid.
	 */
	private void getStudentCacheData(boolean flag) {
		if (students!=null&&students.size()!=0) {
			changeStudentFlag(flag);
		}else {
			String fileName = pid+MyApplication.getInstance().getCid()+"allstudents"+deadTime;
			String path = GlobalPar.getTeacherStudents()+fileName.hashCode()+".txt";
			File file = new File(path);
			if (file.exists()) {
				String content = FileCache.getFile(path);
				if (content != null) {
					students = JsonUtils.createJsonToListBean(content.toString(), Student.class);
				}
			}
			if (students!=null&&students.size()!=0) {
				changeStudentFlag(flag);
			}else {
				getCommitStudent(flag);
			}
		}
	}
	
	/**
	 * Fetches the students for this practice and class, and writes the response to the same
	 * student cache file that getStudentCacheData reads next time.
	 */
	private void getCommitStudent(final boolean flag) {
		handler.sendEmptyMessage(INT_PROGRESS_SHOW);
		Map<String, String> params = new HashMap<String, String>();
		params.put("appKey", "YOUR_APP_KEY");
		params.put("v", ConfigInfo.apk_version_v);
		params.put("method", ConfigInfo.getCommitedStudent());
		params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
		params.put("pid", pid);
		params.put("cid",MyApplication.getInstance().getCid());
		String sign = SignUtils.sign(params, null, "YOUR_APP_SECRET");
		params.put("sign", sign);
		LogDebugger.info("请求题目的参数param:" + params.keySet());
		VolleyArrayUtil jsonRequest = new VolleyArrayUtil(
				ConfigInfo.SERVER_URL, new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {
						LogDebugger.info("commit_post response:" + response);
						if (response != null) {
							students = JsonUtils
									.createJsonToListBean(response.toString(),	Student.class);
							String fileName = pid+MyApplication.getInstance().getCid()+"allstudents"+deadTime;
							String filePath = GlobalPar.getTeacherStudents()+fileName.hashCode()+".txt";
							FileCache.putStr(filePath, response.toString());
							if (students!=null&&students.size()>0) {
								changeStudentFlag(flag);
							}else {
								handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
							}
						}else {
							handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						LogDebugger.info("onErrorResponse:"	+ arg0.getLocalizedMessage());
						handler.sendEmptyMessage(INT_PROGRESS_DISMISS);			
					}
				}, params);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	
	/**
	 * With isFlag set, the student given by the intent's uid is selected. If that uid is not in
	 * the list, currentStudentIndex keeps its old value and the button text is not changed.
	 * Without a uid, the first student is taken.
	 */
	private void changeStudentFlag(boolean isFlag) {
		if (isFlag) {
			if (uid!=null) {
				for (int i = 0; i < students.size(); i++) {
					if (uid.equals(students.get(i).getId())) {
						currentStudentIndex=i;
						studentBtn.setText(students.get(currentStudentIndex).getName());
						break;
					}
				}	
			}else {
				currentStudentIndex=0;
				uid=students.get(currentStudentIndex).getId();
				studentBtn.setText(students.get(currentStudentIndex).getName());		
			}
			switchPractice();
		}else {
			setStudentStatusThread();
		}		
	}

	/**
	 * Status computation walks every student against every item, so it runs on a worker thread and
	 * opens the grid through INT_STUDENT_STATUS when done.
	 */
	private void setStudentStatusThread() {
		handler.sendEmptyMessage(INT_PROGRESS_SHOW);
		RequestExecutor.doAsync(new Runnable() {
			
			@Override
			public void run() {
				setStudentStatus();
				handler.sendEmptyMessage(INT_STUDENT_STATUS);
			}
		});		
	}
	
	// status: 0 = not fully corrected, 1 = all right, 2 = at least one wrong
	private void setStudentStatus() {
		// Only the first item matching the current eid and a student's id is used; the break stops
		// the search for that student.
		if (students!=null) {
			for (Student stu:students) {
				String id=stu.getId();
				if (allPractice!=null) {
					for (ParentQuestion pq:allPractice) {
						if (pq.getId().trim().equals(eid)&&pq.getUid().trim().equals(id)&&pq.getHistoryList()!=null) {
							MobileKehouAnswer answer=pq.getHistoryList().get(pq.getHistoryList().size()-1);
							if (answer.getCorrect()!=null) {
								// For question type 1, each card's two lists, answerList and
								// answers, are compared after sorting. A missing or empty list
								// gives status 0, and any card whose lists differ gives 2. Sorting
								// changes those lists in place.
								if (pq.getTxType()==1) {
									int status=1;
									for (AnswerCard card:answer.getAnswerCardList()) {
										if (card.getAnswerList()==null||card.getAnswerList().size()==0||card.getAnswers()==null||card.getAnswers().size()==0) {
											status=0;
											break;
										}
									}	
									if (status!=0) {
										for (AnswerCard card:answer.getAnswerCardList()){
											UserComparator comparator = new UserComparator(); 
											Collections.sort(card.getAnswerList(),comparator); 
											Collections.sort(card.getAnswers(),comparator);
											if (!card.getAnswerList().equals(card.getAnswers())) {
												status=2;
												break;
											}
										}
									}
									stu.setStatus(status);
								}else {
									// An overall result above 0 wins; otherwise the status comes
									// from the cards, where any 0 card gives 0, else any 2 card
									// gives 2, else 1.
									if (answer.getCorrect().getResultInt()>0) {
										stu.setStatus(answer.getCorrect().getResultInt());
									}else {
										int status=1;
										if (answer.getAnswerCardList()!=null) {
											for (AnswerCard card:answer.getAnswerCardList()){
												if (card.getResultInt()==0) {
													status=0;
													break;
												}
											}
											if (status!=0) {
												for (AnswerCard card:answer.getAnswerCardList()){
													if (card.getResultInt()==2) {
														status=2;
														break;
													}
												}
											}
										}
										stu.setStatus(status);
									}		
								}
							}else {
								int status=1;
								if (answer.getAnswerCardList()!=null) {
									for (AnswerCard card:answer.getAnswerCardList()){
										if (card.getResultInt()==0) {
											status=0;
											break;
										}
									}
									if (status!=0) {
										for (AnswerCard card:answer.getAnswerCardList()){
											if (card.getResultInt()==2) {
												status=2;
												break;
											}
										}
									}
								}
								stu.setStatus(status);
							}
							break;
						}
					}
				}
			}
		}	
	}
	 /**
	  * Natural string order reduced to -1, 0 or 1, used to sort the card answer lists before
	  * comparing them.
	  */
	 class UserComparator implements Comparator<String> {
	    	  public int compare(String o1, String o2) { 
	    	    return o1.compareTo(o2)>0 ? 1 
	    	         : o1.compareTo(o2)==0 ? 0:-1; 
	    	  }
	 }
	/**
	 * Writes allPractice back to the items cache file, so marks and offline flags survive a
	 * restart and are read again by getdata.
	 */
	private void savaQuestionToFile() {
		String filename = pid+MyApplication.getInstance().getCid()+deadTime;
		String path = GlobalPar.getTeacherQue()+filename.hashCode()+".txt";
		if (allPractice!=null&&path!=null) {
			String content=JsonUtils.objectTostring7(allPractice);
			if (content!=null) {
				FileCache.putStr(path, content.toString());
			}
		}
	}

	/**
	 * With eids at index 2 of 5, the counter shows a highlighted 3 followed by "/5", and eid
	 * becomes the third id.
	 */
	protected void initDataList() {
		if (getIntent().hasExtra("uid")) {
			uid=getIntent().getStringExtra("uid");
		}
		if (eids != null) {
			indextView.setText(Html.fromHtml("<font  color='#57BB76'><b>" + (currentIndex + 1)
					+ "</b></font>/" + eids.size()));
			eid = eids.get(currentIndex);
		}
		// The permission check runs before the items are loaded; for type 1 it calls getdata.
		Check(1,true);
	}
	
	/**
	 * If the cache file exists, it is parsed on a worker thread, and INT_SWITCHER_PRACTICE then
	 * loads students when items were found or falls back to the network when they were not.
	 * Without the file, the items come straight from the server.
	 */
	private void getdata() {
		String filename = pid+MyApplication.getInstance().getCid()+deadTime;
		final String path =GlobalPar.getTeacherQue()+filename.hashCode()+".txt";
		File file = new File(path);
		System.out.println("file.exists():"+file.exists());
		if (file.exists()) {
			RequestExecutor.doAsync(new Runnable() {
				
				@Override
				public void run() {
					String content=FileCache.getFile(path);
					boolean isSwitch=false;
					handler.sendEmptyMessage(INT_PROGRESS_SHOW);
					if (content!=null) {
						allPractice = JsonUtils
								.createJsonToListBean(content.toString(), ParentQuestion.class);
						if (allPractice!=null) {
							System.out.println("allPractice:"+allPractice.size());
							isSwitch=true;
						}
					}
					if (allPractice!=null) {
						isSwitch=true;
					}
					Message msg=new Message();
					msg.obj=isSwitch;
					msg.what=INT_SWITCHER_PRACTICE;
					handler.sendMessage(msg);
				}
			});		
		}else {
			getAllPractice();
		}
		// The mode group is set again from the static mode, which may have changed since initData.
		if (MyApplication.correctType == 1) {
			typeGroup.check(typeGroup
					.getChildAt(0).getId());
		} else {
			typeGroup.check(typeGroup
					.getChildAt(1).getId());
		}		
	}
	
	/**
	 * Linear search by trimmed eid and uid; returns null when nothing is loaded, either id is
	 * missing, or there is no match.
	 */
	private ParentQuestion getPracitce(){
		ParentQuestion practice=null;
		if (allPractice!=null&&eid!=null&&uid!=null) {
			for (ParentQuestion pq:allPractice){
				if (pq.getId().trim().equals(eid.trim())&&pq.getUid().trim().equals(uid.trim())) {
					practice=pq;
					break;
				}
			}
		}
		return practice;
	}
	
	/**
	 * If the current eid and uid have no item, the screen cannot show anything, so it reports that
	 * and closes.
	 */
	private void switchPractice() {
		ParentQuestion practice=getPracitce();
		if (practice!=null) {
			changeQuestion(practice);
		}else {
			handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
			MyToastInfo.ShowToast(this, "没有找到对应的题目");
			myfinish();
		}
	}
	
	/**
	 * Without a bundle, eids and finish keep their defaults, null and 0.
	 */
	private void initBundleData(Bundle bundle) {
		if (bundle != null) {
			title = bundle.getString("title");
			pid = bundle.getString("pid");
			currentIndex = bundle.getInt("position", 0);
			eids = bundle.getStringArrayList("eids");
			deadTime = bundle.getLong("deadtime");
			finish = bundle.getInt("finish");
		} else {
			title = "";
			pid = "";
			currentIndex = 0;
			deadTime = 0;
		}
	}

	/**
	 * Resets the screen for one item and fills it. Objective questions (type 1) show the first
	 * history entry read-only; other types show the latest entry and make it markable when it has
	 * no overall result above 0 and marking is allowed.
	 */
	private void changeQuestion(final ParentQuestion pq) {
		handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
		dingzIndexBtn.setVisibility(View.GONE);
		drafImg.setVisibility(View.GONE);
		canvas.setRubber(false);
		// Raising the counter here invalidates any trail download still in flight for the previous
		// item.
		trailRequest++;
		group.check(group.getChildAt(0).getId());
		if (pq != null) {
			questionWebView.clearCache(true);
			questionWebView.loadHtmlContent2(pq);
			canvas.bringToFront();
			canvas.clearScreen();
			subjectText.setText(pq.getTx());
			// Shows the number of resubmissions, which is history size minus one; for example 3
			// entries show 2, and no history shows 0.
			dingzNumText.setText(""+(pq.getHistoryList()==null?0:pq.getHistoryList().size()-1));
			ratingBar.setRating(pq.getMobilePropScope().getDifLevel());
			String kidsStr = "";
			kidsTextView.setText(Html
					.fromHtml("<font color='#57BB76'>" + kidsStr + "</font>"));
			sureBtn.setVisibility(View.GONE);
			workScrollview.scrollToTop();
			canvas.setRubber(false);
			canvas.setPq(pq);
			// Question type 1: the canvas is locked, the answer cards are laid out inline, and the
			// index button opens the read-only card list.
			if (pq.getTxType() == 1) {
				isSave=false;
				correctGroup.setVisibility(View.GONE);
				optionsLayout.setVisibility(View.VISIBLE);
				optionLayout.setVisibility(View.VISIBLE);
				group.setVisibility(View.GONE);
				sureBtn.setVisibility(View.GONE);
				explainBtn.setVisibility(View.VISIBLE);
				if (pq.getHistoryList()!=null&&pq.getHistoryList().size()>0) {
					final MobileKehouAnswer answer=pq.getHistoryList().get(0);
					if (answer.getCorrect()==null) {
						getTrail(answer.getAnswerTrail(),null);
					}else {
						getTrail(answer.getAnswerTrail(),answer.getCorrect().getCorrectTrail());
					}
					canvas.setCandraw(false);
					if (answer.getAnswerCardList() != null
							&& answer.getAnswerCardList().size() > 1) {
						indexBtn.setVisibility(View.VISIBLE);
						indexBtn.setText("1/"
								+ answer.getAnswerCardList().size());
					} else {
						indexBtn.setVisibility(View.GONE);
					}
					// Cost time below 60 is shown in seconds, otherwise in whole minutes; for
					// example 125 shows "2m".
					if (answer.getCostTime() < 60) {
						costTimeText.setText(answer.getCostTime() + "s");
					} else {
						costTimeText.setText((answer.getCostTime() / 60) + "m");
					}
					setCameraAdater(answer.getPhotos(), answer);
					optionLayout.setAnswerCards(answer.getAnswerCardList());
					optionLayout.initLayout(0, false, pq.getTxStyle());
					indexBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							showPop(optionsLayout, answer,pq.getTxStyle(),pq.getTxType());
							optionsLayout.setVisibility(View.GONE);
						}
					});	
				}
			}else {
				optionsLayout.setVisibility(View.VISIBLE);
				optionLayout.setVisibility(View.GONE);
				carmeraList.setVisibility(View.GONE);
				sureBtn.setVisibility(View.GONE);
				group.setVisibility(View.VISIBLE);
				sureBtn.setVisibility(View.VISIBLE);
				dingzIndexBtn.setVisibility(View.GONE);
				correctGroup.setVisibility(View.VISIBLE);
				
				if (pq.getHistoryList()!=null && pq.getHistoryList().size()>0) {
					final MobileKehouAnswer answer=pq.getHistoryList()
							.get(pq.getHistoryList().size() - 1);	
					if (answer.getCostTime() < 60) {
						costTimeText.setText(answer.getCostTime() + "s");
					} else {
						costTimeText.setText((answer.getCostTime() / 60) + "m");
					}
					// The history button appears only when the student resubmitted, meaning more
					// than one entry.
					if (pq.getHistoryList().size() > 1) {
						dingzIndexBtn.setVisibility(View.VISIBLE);
					} else {
						dingzIndexBtn.setVisibility(View.GONE);
					}
					final List<AnswerCard> cards=answer
									.getAnswerCardList();
					if (cards!=null) {
						if (cards.size() > 1) {
							indexBtn.setVisibility(View.VISIBLE);
							indexBtn.setText("1/" + cards.size());
						} else {
							indexBtn.setVisibility(View.GONE);
						}
					}
					
					if (cards!=null&&cards.size()>0) {
						AnswerCard card=cards.get(0);
						changeStatus(card.getResultInt());
					}
					// Editing is allowed when the answer has no overall result yet (null or not
					// above 0) and the deadline check passed.
					if (answer.getCorrect()!=null) {
						if (answer.getCorrect().getResultInt()>0) {
							isSave=false;
						}else {
							isSave=true;
						}
						if (!isCanCorrect) {
							isSave=false;
						}
						getTrail(answer.getAnswerTrail(),answer.getCorrect().getCorrectTrail());
					}else {
						getTrail(answer.getAnswerTrail(),null);
						isSave=true;
						if (!isCanCorrect) {
							isSave=false;
						}
					}
					final List<String> picList=answer.getPhotos();
					setCameraAdater(picList, answer);
					choiceGroup(isSave);
					if (isSave) {
						group.setVisibility(View.VISIBLE);
					}else {
						group.setVisibility(View.GONE);
					}
					canvas.setCandraw(isSave);
					
					dingzIndexBtn
					.setText(FormatUtil
							.longToShortStr2(pq.getHistoryList()
									.get(pq.getHistoryList().size() - 1)
									.getDeadline()));
					// The commit button is shown only when the item is markable and not yet
					// committed.
					if (isSave) {
						if (pq.getCommited()==0) {
							sureBtn.setVisibility(View.VISIBLE);
						}else {
							sureBtn.setVisibility(View.GONE);
						}	
					}else {
						sureBtn.setVisibility(View.GONE);
					}
					indexBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							showPop(optionsLayout, answer, 0, pq.getTxType());
							optionsLayout.setVisibility(View.GONE);
							
						}
					});
					dingzIndexBtn.setOnClickListener(new OnClickListener() {
	
						@Override
						public void onClick(View v) {
							dingzIndexBtn.setVisibility(View.GONE);
							showDingzPop(dingzIndexBtn, pq.getHistoryList());
						}
					});	
				}
			}
		} 
		// Whatever the branches above set, the pen/eraser group ends hidden.
		group.setVisibility(View.GONE);
	}

	

	/**
	 * Repeats the permission check on every later resume, records the screen density, and restarts
	 * the notification poll that onPause stopped.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isFilinsh = false;
		if (!isFirstCreate) {
			Check(1,true);
		} 
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		MyApplication.density = metric.density;
		isFirstCreate=false;
		startTimerTask();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Drops the loaded items and releases the canvas bitmap before finishing; isFilinsh is set
	 * first so the onPause that follows skips saving.
	 */
	private void myfinish() {
		isFilinsh = true;
		if (allPractice != null) {
			allPractice.clear();
			allPractice = null;
		}
		if (pdialog != null && pdialog.isShowing()) {
			pdialog.dismiss();
		}
		pdialog = null;
		titleText = null;
		group = null;
		sureBtn = null;
		workScrollview = null;
		questionWebView = null;
		if (pictrailPathList!=null) {
			pictrailPathList.clear();
			pictrailPathList=null;
		}
		if (canvas!=null) {
			canvas.recycleBitmap();
			canvas=null;
		}
		optionLayout = null;
		drafImg = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	@Override
	public void onChronometerTick(Chronometer arg0) {
		if (isCanCorrect&&isSave) {
			miss++;
			costTimeText.setText((miss / 60) + "m");
		}
	}

	@Override
	public void listOnClicData(int Rid, String uid, String eid) {
	}

	@Override
	public void listOnClic(int Rid, String id) {
		if (!Utils.isFastClick()) {
			switch (Rid) {
			default:
				break;
			}
		}
	}
	/**
	 * Bounds are set to the drawable's own size, which setCompoundDrawables needs in order to draw
	 * it.
	 */
	private void reSetLeftDrawable(int drawableID) {
		Drawable leftDrawable = getResources().getDrawable(drawableID);
		leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(),
				leftDrawable.getMinimumHeight());
		actionBarleftBtn.setCompoundDrawables(leftDrawable,
				null, null, null);
	}


	


	/**
	 * Shows the answer-card list over the options area, using its width. Type 1 uses a read-only
	 * adapter. Other types use an editable adapter whose marks are copied back into the answer
	 * when the popup closes, while isSave is true.
	 */
	private void showPop(View v,MobileKehouAnswer answer,int txStyle,int type) {
		View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pop_mancard, null);
		PopupWindow window = new PopupWindow(view,
				optionsLayout.getMeasuredWidth(), LayoutParams.WRAP_CONTENT);
		window.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		window.setBackgroundDrawable(dw);
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		window.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1]);
		ListView cardListView = (ListView) view
				.findViewById(R.id.after_homework_pop_window);
		if (type==1) {
			TManCardAdapter cardAdapter = new TManCardAdapter(this, answer, txStyle,window);
			cardListView.setAdapter(cardAdapter);
			window.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					v.setVisibility(View.VISIBLE);
				}
			});
		}else {
			final TManCardAdapter3 cardAdapter = new TManCardAdapter3(this, answer.getAnswerCardList(), isSave,window);
			cardListView.setAdapter(cardAdapter);
			window.setOnDismissListener(new OnDismissListener() {
				@Override 
				public void onDismiss() {
					v.setVisibility(View.VISIBLE);
					if (isSave) {
						List<AnswerCard> cards=cardAdapter.getCards();
						// Offline, needCommit is set to 1 only when every card is marked and some
						// card's result differs from the answer's current list; in that case the
						// commit button is also shown.
						if (!MyApplication.getInstance().checkNetworkConnection()) {
							boolean isCommit=true;
							for (AnswerCard item:cards){
								if (item.getResultInt()==0) {
									isCommit=false;
									break;
								}
							}
							ParentQuestion pq=getPracitce();
							pq.setNeedCommit(0);
							if (cards!=null&&answer.getAnswerCardList()!=null&&isCommit&&
									cards.size()>0&&answer.getAnswerCardList().size()>0&&cards.size()==answer.getAnswerCardList().size()) {
								for (int i = 0; i < cards.size(); i++) {
									if (cards.get(i).getResultInt()!=answer.getAnswerCardList().get(i).getResultInt()) {
										handler.sendEmptyMessage(INT_SHOW_SURE);	
										pq.setNeedCommit(1);
										break;
									}
								}
							}
						}
						// The edited cards replace the answer's card list, and the right/wrong
						// buttons follow the first card.
						if (cards!=null) {
							answer.setAnswerCardList(cards);
							int cardInt=cards.get(0).getResultInt();
							changeStatus(cardInt);
						}
					}
				}
			});
		}
	}

	/**
	 * Adds the explanation fragment on first use and only shows it afterwards, then gives it the
	 * current item.
	 */
	private void switfragment(ParentQuestion pq) {
		if (fragment==null) {
			fragment=new ExplainFragment();
		}
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction().setCustomAnimations(
						R.anim.push_left_in, R.anim.push_left_out);
		if (!fragment.isAdded()) {
			transaction.add(R.id.t_do_layout, fragment).commit();
		}else {
			transaction.show(fragment).commit();
		}
		fragment.setPq(pq);
	}
	
	/**
	 * Unchecking the toggle keeps it in step with the hidden panel.
	 */
	private void hideFragment() {
		if (fragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager()		
					.beginTransaction().setCustomAnimations(
							R.anim.out_to_right, R.anim.out_to_right);
			if (fragment.isAdded()) {
				transaction.hide(fragment).commit();
			}
			explainBtn.setChecked(false);
		}
	}
	
	/**
	 * Reuses one adapter and only swaps its data, so the horizontal list keeps its adapter across
	 * items.
	 */
	private void setCameraAdater(List<String> picList, MobileKehouAnswer answer) {
		if (picList != null && picList.size() > 0) {
			carmeraList.setVisibility(View.VISIBLE);
			if (cameraAdapter==null) {
				cameraAdapter=new CameraAdapter(this, picList,
						this, answer);
				carmeraList.setAdapter(cameraAdapter);
			}else {
				cameraAdapter.changeData(picList, answer);
			}		
		} else {
			carmeraList.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Full-screen photo viewer with correction strokes. The photo is read from the local teacher
	 * photo folder, or from the network if the file is absent. When iscandraw is true the teacher
	 * can draw, and the save button writes the strokes and records the file for upload.
	 */
	private void showCameraPop(final String path, final ParentQuestion pq,
			final boolean iscandraw) {
		View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.tpop_camer, null);
		if (window==null) {
			window = new PopupWindow(view, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}		
		window.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		window.setBackgroundDrawable(dw);
		window.showAtLocation(
				(View) findViewById(R.id.correct_homework_main_layout),
				Gravity.CENTER, 0, 0);
		final CameraCanvasView canvasView = (CameraCanvasView) view
				.findViewById(R.id.t_camera_canvas_view);
		final RadioGroup group = (RadioGroup) view
				.findViewById(R.id.t_camera_pop_group_layout);
		final ImageView iv = (ImageView) view
				.findViewById(R.id.t_camera_pop_item);
		final ImageButton closeBtn = (ImageButton) view
				.findViewById(R.id.t_camera_pop_close);
		final Button saveBtn=(Button) view.findViewById(R.id.t_camera_pop_save);
		closeBtn.setVisibility(View.VISIBLE);
		canvasView.setCandraw(iscandraw);
		if (iscandraw) {
			saveBtn.setVisibility(View.VISIBLE);
		}else {
			saveBtn.setVisibility(View.GONE);
		}
		if (iscandraw) {
			group.setVisibility(View.VISIBLE);
			group.check(group.getChildAt(0).getId());
			canvasView.setVisibility(View.VISIBLE);
			// When drawing is allowed, earlier strokes are loaded so that new ones are added to
			// them.
			canvasView.setCorrectTrail(pictrailPathList);
		}else {
			group.setVisibility(View.GONE);
			if (pictrailPathList!=null&&pictrailPathList.size()>0) {
				canvasView.setVisibility(View.VISIBLE);
				canvasView.setCorrectTrail(pictrailPathList);
			} else {
				canvasView.setVisibility(View.GONE);
			}
		}
		group.check(group.getChildAt(0).getId());
		String filePath = GlobalPar.getTeacherPic() + path;
		File file = new File(filePath);
		if (file.exists()) {
			Bitmap bp = BitmapUtil.getSDCardBitmap(filePath, 1);
			if (bp != null) {
				iv.setImageBitmap(bp);
			}
		} else {
			BitmapUtil.readAnswerBitmapFromNetwork(this, path, iv);
		}
		// Tapping the photo toggles the close and save buttons; save reappears only when drawing
		// is allowed.
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (closeBtn.getVisibility() == View.VISIBLE) {
					closeBtn.setVisibility(View.GONE);
					saveBtn.setVisibility(View.GONE);
				} else {
					closeBtn.setVisibility(View.VISIBLE);
					if (iscandraw) {
						saveBtn.setVisibility(View.VISIBLE);
					}else {
						saveBtn.setVisibility(View.GONE);
					}
				}
			}

		});
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
			}
		});
		group.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId==group.getChildAt(0).getId()) {
					canvasView.setRubber(false);
				}else if (checkedId==group.getChildAt(1).getId()) {
					canvasView.setRubber(true);
				}				
			}
		});
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(INT_PROGRESS_SHOW);
				// Nothing is written unless strokes were drawn; otherwise save just closes the
				// popup.
				if (iscandraw&&canvasView.getTouchNum()>0) {
					RequestExecutor.doAsync(new Runnable() {
						@Override
						public void run() {
							try {
								List<DrawPath>	drawPaths =canvasView.getSaveCorrectTrail();
								if (drawPaths!=null&&drawPaths.size()>0&&canvasView.getTouchNum()>0) {
										// The strokes file takes the photo's name with a .txt
										// suffix; for example "a/b.jpg" gives "a/b.txt". The same
										// name is later looked up by getPicTrail and uploaded by
										// allUpLoadFile.
										String drawpath = path.substring(0, path.lastIndexOf(".")) + ".txt";
										String drawpathUrl = GlobalPar.getTeacherTrail() + drawpath;
										FileCache.writeObject(drawpathUrl,
													drawPaths);
										if (pq.getHistoryList()!=null&&pq.getHistoryList().size()>0) {
											MobileKehouAnswer answer=pq.getHistoryList().get(pq.getHistoryList().size()-1);
											if (answer!=null) {
												if (answer.getCorrect()!=null) {
													if (answer.getCorrect().getUploadPhotos()!=null) {
														// The strokes file is added to the correction's
														// uploadPhotos only once; offline, needUploadPic
														// marks it for a later upload.
														if (!answer.getCorrect().getUploadPhotos().contains(drawpath)) {
															answer.getCorrect().getUploadPhotos().add(drawpath);
															if (!MyApplication.getInstance().checkNetworkConnection()) {
																pq.setNeedUploadPic(1);
															}else {
																pq.setNeedUploadPic(0);
															}
														}
													}else {
														List<String> correctPaths=new ArrayList<String>();
														correctPaths.add(drawpath);
														answer.getCorrect().setUploadPhotos(correctPaths);
														if (!MyApplication.getInstance().checkNetworkConnection()) {
															pq.setNeedUploadPic(1);
														}else {
															pq.setNeedUploadPic(0);
														}
													}
												}else {
													MobileKehouCorrect correct=new MobileKehouCorrect();
													List<String> correctPaths=new ArrayList<String>();
													correctPaths.add(drawpath);
													correct.setUploadPhotos(correctPaths);
													answer.setCorrect(correct);
													if (!MyApplication.getInstance().checkNetworkConnection()) {
														pq.setNeedUploadPic(1);
													}else {
														pq.setNeedUploadPic(0);
													}
												}
											}
										}	
										handler.sendEmptyMessage(INT_SHOW_SURE);	
										drawPaths.clear();
								}
								// INT_CHANGE_CAMERA_LIST refreshes the photo list and closes the
								// popup on the main thread.
								handler.sendEmptyMessage(INT_CHANGE_CAMERA_LIST);	
							}catch (OutOfMemoryError e) {
								handler.sendEmptyMessage(INT_OUTOFMEMORYERROR);	
							}
						}
					});
				}else {
					window.dismiss();
					handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
				}
			}
		});
		// Closing restores the normal canvas width that getPicTrail replaced and frees the popup
		// canvas bitmap.
		window.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				APPUtil.setUserIntPreferences(
						CorrectActivity.this,
						"canvaswidth",
						MyApplication.getInstance().getScreenWidth()
								- getResources().getDimensionPixelSize(
										R.dimen.activity_padding));
				canvasView.recycleBitmap();
				window=null;
				System.gc();
			}
		});
	}
	/**
	 * Lists the student's submissions below the history button; choosing one comes back through
	 * listOnClicObject with the after_dingz_time_btn id.
	 */
	private void showDingzPop(View v, List<MobileKehouAnswer> historyList) {
		View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pop_mancard, null);
		if (dingzWindow==null) {
			dingzWindow = new PopupWindow(view,
					v.getMeasuredWidth(), LayoutParams.WRAP_CONTENT);
		}		
		dingzWindow.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		dingzWindow.setBackgroundDrawable(dw);
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		dingzWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1]);
		ListView  cardListView = (ListView) view.findViewById(R.id.after_homework_pop_window);
		if (dingAdapter==null) {
			dingAdapter= new TDingzIndexAdapter(this, historyList, this);
		}else {
			dingAdapter.changeData(historyList);
		}
		cardListView.setAdapter(dingAdapter);
		dingzWindow.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				System.out.println("popWindow消失");		
				dingzIndexBtn.setVisibility(View.VISIBLE);
			}
		});	
		
	}
	
	/**
	 * Opens the student grid under the mode group, showing the statuses set by setStudentStatus. A
	 * pick saves the current trail and then switches student through changeSaveFile type 6.
	 */
	private void showStudentGrid() {
		studentBtn.setSelected(true);
		View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.activity_student_grid, null);
		if (studentsWindow==null) {
			studentsWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}		
		studentsWindow.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		studentsWindow.setBackgroundDrawable(dw);
		if (!studentsWindow.isShowing()) {
			studentsWindow.showAsDropDown(typeGroup, 0, getResources().getDimensionPixelSize(R.dimen.activity_padding));
		}
		GridView studentsGridView=(GridView) view.findViewById(R.id.afterclass_teacher_student_grid);
		TStudentIndexAdapter studentsAdapter = new TStudentIndexAdapter(this,students);
		studentsGridView.setAdapter(studentsAdapter);
		studentsGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					studentsWindow.dismiss();
					itemPositon=position;
					changeSaveFile(getPracitce(), false, 6);			
			}
		});
		studentsWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				System.out.println("popWindow消失");
				studentBtn.setSelected(false);
			}
		});
	}
	
	
	/**
	 * Passes the practice context to the statistics screen, including the eid list, so that screen
	 * can work on the same practice.
	 */
	private void toStaticsAcitity() {
		Intent intent=new Intent();
		intent.setClass(this, TStatisticsActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("pid", pid);
		bundle.putString("title", title);
		bundle.putInt("type", 2);
		bundle.putLong("deadtime", deadTime);
		bundle.putInt("finish", finish);
		bundle.putStringArrayList("eids", (ArrayList<String>) eids);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	/**
	 * Downloads the student's answer trail and the teacher's correction trail on a worker thread.
	 * The result is stamped with the trailRequest value read at call time, and when neither
	 * download gives paths only the dialog is closed.
	 */
	private void getTrail(final String trailUrl,final String correctUrl) {
		handler.sendEmptyMessage(INT_PROGRESS_SHOW);
		final int request=trailRequest;
		RequestExecutor.doAsync(new Runnable() {
			
			@Override
			public void run() {
				if (downloader==null) {
					downloader=new HttpDownloader();
				}
				final CacheTrail trail=new CacheTrail();
				boolean isTrail=false;
				if (trailUrl!=null&&!trailUrl.trim().equals("")) {
					List<DrawPath> trailPath=downloader.downfile(trailUrl);
					if (trailPath!=null) {
						isTrail=true;
						trail.setTrailPath(trailPath);;
					}
				}
				if (correctUrl!=null&&!correctUrl.trim().equals("")) {
					List<DrawPath> correctPath=downloader.downfile(correctUrl);
					if (correctPath!=null) {
						isTrail=true;
						trail.setCorrectPath(correctPath);;
					}
				}
				if (isTrail) {
					handler.sendMessage(handler.obtainMessage(INT_DRAW_TRAIL, request, 0, trail));
				}else {
					handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
				}
			}
		});		
	}
	
	/**
	 * Saves the canvas, then builds one CorrectResult for the given item and uploads it; an
	 * unmarked card stops it with INT_TIPS. The result text joins one entry per card and drops the
	 * last character. For example, cards [1,2] give "true ,false," and then "true ,false".
	 */
	private void commitCorrect(final ParentQuestion commitPq,final boolean isSave) {
		RequestExecutor.doAsync(new Runnable() {
			
			@Override
			public void run() {
				handler.sendEmptyMessage(INT_PROGRESS_SHOW);
				saveTrailMethod(commitPq,isSave);
				if (commitPq!=null) {
					if (commitPq.getHistoryList()!=null&&commitPq.getHistoryList().size()>0) {
						MobileKehouAnswer answer=commitPq.getHistoryList()
								.get(commitPq
										.getHistoryList().size() - 1);
						if (answer!=null) {
							if (answer.getAnswerCardList()!=null&&answer.getAnswerCardList().size()>0) {
								boolean isAllCorrect=true;
								StringBuilder sb=new StringBuilder();
								for (AnswerCard card:answer.getAnswerCardList()) {
									if (card.getResultInt()==0) {
										isAllCorrect=false;
										break;
									}else if (card.getResultInt()==1) {
										sb.append("true ,");
									}else {
										sb.append("false,");
									}
								}
								List<CorrectResult> results=new ArrayList<CorrectResult>();
								if (isAllCorrect) {
									CorrectResult correctAnswer=new CorrectResult();
									String result=sb.toString();
									if (result!=null&&result.length()>0) {
										result= result.substring(0, result.length()-1);
										correctAnswer.setResult(result);
									}
									// New photo strokes (uploadPhotos) are listed before the ones
									// already stored on the server (correctPhotos).
									if (answer.getCorrect()!=null&&answer.getCorrect().getUploadPhotos()!=null&&
											answer.getCorrect().getUploadPhotos().size()>0) {
										List<String> picList=new ArrayList<String>();
										for (String pic:answer.getCorrect().getUploadPhotos()) {
											picList.add(pic);
										}
										if (answer.getCorrect().getCorrectPhotos()!=null&&answer.getCorrect().getCorrectPhotos().size()>0) {
											for (String pic:answer.getCorrect().getCorrectPhotos()) {
												picList.add(pic);
											}
										}
										correctAnswer.setCorrectPhotos(picList);
									}
									if (answer.getCorrect()!=null&&answer.getCorrect().getCorrectTrail()!=null) {
										correctAnswer.setCorrectTrail(answer.getCorrect().getCorrectTrail());
									}else {
										correctAnswer.setCorrectTrail("");
									}
									correctAnswer.setEid(commitPq.getId());
									correctAnswer.setDid(answer.getDid());
									correctAnswer.setUid(commitPq.getUid());
									results.add(correctAnswer);
									allUpLoadFile(results,true);
								}else {
									handler.sendEmptyMessage(INT_TIPS);
								}
							}else {
								handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
							}
						}else {
							handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
						}
					}else{
						handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
					}
				}else {
					handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
				}
			}
		});
	}
	
	
	/**
	 * Saves the trail on a worker thread, then sends the navigation message for type: 1 previous
	 * student, 2 previous question, 3 next student, 4 next question, 5 chosen question, 6 chosen
	 * student, 7 mode switch.
	 */
	private void changeSaveFile(final ParentQuestion pq,final boolean isSave,final int type) {
		handler.sendEmptyMessage(INT_PROGRESS_SHOW);
		RequestExecutor.doAsync(new Runnable() {
			
			@Override
			public void run() {
				saveTrailMethod(pq,isSave);
				if (type==1) {
					handler.sendEmptyMessage(INT_SAVE_PRE_STU);
				}else if (type==2) {
					handler.sendEmptyMessage(INT_SAVE_PRE_QUES);
				}else if (type==3) {
					handler.sendEmptyMessage(INT_SAVE_NEXT_STU);
				}else if (type==4) {
					handler.sendEmptyMessage(INT_SAVE_NEXT_QUES);
				}else if (type==5) {
					handler.sendEmptyMessage(INT_SAVE_SWITCH_QUES);		
				}else if (type==6) {
					handler.sendEmptyMessage(INT_SAVE_SWITCH_STU);		
				}else if (type==7) {
					handler.sendEmptyMessage(INT_SAVE_SWITCH_TYPE);		
				}
				handler.sendEmptyMessage(INT_PROGRESS_DISMISS);	
			}
		});
	}
	
	/**
	 * Used by the back button. It saves the trail and the items file, and flags this practice in
	 * the user's practice list file when some item has a complete offline mark with pending data.
	 * It then finishes through INT_FINISH.
	 */
	private void saveTrail(final ParentQuestion pq,final boolean isSave) {
		handler.sendEmptyMessage(INT_PROGRESS_SHOW);
		RequestExecutor.doAsync(new Runnable() {
			
			@Override
			public void run() {
				saveTrailMethod(pq,isSave);
				handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
				if (isSave) {
					String path=GlobalPar.getTeacherRoot()+MyApplication.getInstance().getUserData().getUser().getUid().hashCode()+"practices.txt";
					String content=FileCache.getFile(path);
					if (content!=null&&!content.trim().equals("")) {
						List<Practice> practices=JsonUtils.createJsonToListBean(content.toString(), Practice.class);
						if (practices!=null&&pid!=null&&allPractice!=null) {
							for (Practice p:practices) {
								if (p.getId().trim().equals(pid.trim())) {
									for (ParentQuestion pq:allPractice) {
										// Only items whose cards are all marked (needAllCommit)
										// and that still have a pending commit, trail or photo
										// upload flag the practice.
										if (pq.getNeedAllCommit()==1&&(pq.getNeedCommit()==1||pq.getNeedUploadTrail()==1||pq.getNeedUploadPic()==1)) {
											p.setNeedCommit(1);
											String content1 = JsonUtils.objectTostring10(practices);
											FileCache.putStr(path, content1);
											break;
										}
									}
									break;
								}
							}
						}
						practices.clear();
					}
					handler.sendEmptyMessage(INT_FINISH);
				}
			}
		});
	}
	/**
	 * Saves first, so the statistics screen reads the latest marks from the cache file.
	 */
	private void ToStaticsActivity(final ParentQuestion pq,final boolean isSave) {
		handler.sendEmptyMessage(INT_PROGRESS_SHOW);
		RequestExecutor.doAsync(new Runnable() {
			
			@Override
			public void run() {
				saveTrailMethod(pq,isSave);
				handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
				if (isSave) {
					handler.sendEmptyMessage(INT_TO_STATISTICS);;		
				}
			}
		});
	}
	/**
	 * Writes the canvas strokes of the latest answer to a trail file. An existing trail name is
	 * reused; otherwise the current time in milliseconds plus ".txt" is used. The name is stored
	 * in the correction, and offline needUploadTrail is set. It then records whether every card is
	 * marked, and with isSave it rewrites the items file.
	 */
	private void saveTrailMethod(ParentQuestion pq,boolean isSave) {
		if (pq!=null&&canvas!=null) {
			if (pq.getHistoryList()!=null&&pq.getHistoryList().size()>0) {
				MobileKehouAnswer answer=pq.getHistoryList().get(pq.getHistoryList().size()-1);
				List<DrawPath> trails=canvas.getSaveCorrectTrail();
				if (answer!=null) {
					if (trails!=null&&trails.size()>0&&canvas.getTouchNum()>0) {
						String path;
						if (answer.getCorrect()!=null) {
							if (answer.getCorrect().getCorrectTrail()!=null&&!answer.getCorrect().getCorrectTrail().trim().equals("")) {
								path=answer.getCorrect().getCorrectTrail().trim();
							}else {
								path=System.currentTimeMillis()+".txt";
							}
							String trailPath=GlobalPar.getTeacherTrail()+path;
							FileCache.writeObject(trailPath, trails);
							answer.getCorrect().setCorrectTrail(path);
							if (!MyApplication.getInstance().checkNetworkConnection()) {
								pq.setNeedUploadTrail(1);
							}
						}else {
							path=System.currentTimeMillis()+".txt";
							String trailPath=GlobalPar.getTeacherTrail()+path;
							FileCache.writeObject(trailPath, trails);				
							MobileKehouCorrect correct=new MobileKehouCorrect();
							correct.setCorrectTrail(path);
							answer.setCorrect(correct);
							if (!MyApplication.getInstance().checkNetworkConnection()) {
								pq.setNeedUploadTrail(1);
							}
						}
					}
					if (answer.getAnswerCardList()!=null&&answer.getAnswerCardList().size()>0) {
						boolean isAllCorrect=true;
						for (AnswerCard card:answer.getAnswerCardList()) {
							if (card.getResultInt()==0) {
								isAllCorrect=false;
								break;
							}
						}
						// needAllCommit becomes 1 only offline and only when no card is 0; online
						// it is always 0.
						if (!MyApplication.getInstance().checkNetworkConnection()) {
							if (isAllCorrect) {
								pq.setNeedAllCommit(1);
							}else {
								pq.setNeedAllCommit(0);
							}
						}else {
							pq.setNeedAllCommit(0);
						}
					}
				}
			}
		}
		if (isSave) {
			savaQuestionToFile();
		}
	}

	
	/**
	 * Enables or disables both right/wrong buttons together.
	 */
	private void choiceGroup(boolean isCheck){
		yesBtn.setEnabled(isCheck);
		errorBtn.setEnabled(isCheck);
	}
	
	@Override
	public void listOnClicObject(int Rid,Object object,boolean isCorrect) {
		if (!Utils.isFastClick()) {
			switch (Rid) {		
				case R.id.after_dingz_time_btn:
					handler.sendEmptyMessage(INT_PROGRESS_SHOW);
					canvas.clearScreen();
					drafImg.setVisibility(View.GONE);
					if (dingzWindow!=null&&dingzWindow.isShowing()) {					
						dingzWindow.dismiss();
					}
					if (!isCanCorrect) {
						isCorrect=false;
					}
					MobileKehouAnswer answer=(MobileKehouAnswer) object;
					dingzIndexBtn.setVisibility(View.VISIBLE);
					dingzIndexBtn.setText(FormatUtil.longToShortStr2(answer.getDeadline()));
					miss=answer.getCostTime();
					// This threshold shows exactly 60 as "60s", while changeQuestion shows it as
					// "1m".
					if (miss>60) {
						costTimeText.setText((miss/60)+"m");
					}else {
						costTimeText.setText(miss+"s");
					}
					
					changeHistroryDing(answer, isCorrect);
					handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
					break;
	
				default:
					break;
			}
		}
	}
	
	/**
	 * Loads a chosen history entry in place of the current one, sets isSave from isCorrect, and
	 * rebinds the card button to the editable popup (type 2).
	 */
	private void changeHistroryDing(final MobileKehouAnswer answer,boolean isCorrect) {
		if (answer!=null) {
			if (answer.getCorrect()!=null) {
				getTrail(answer.getAnswerTrail(),answer.getCorrect().getCorrectTrail());
			}else {
				getTrail(answer.getAnswerTrail(),null);
			}
			List<String> picList=answer.getPhotos();
			setCameraAdater(picList, answer);
			canvas.setCandraw(isCorrect);
			optionsLayout.setVisibility(View.VISIBLE);
			correctGroup.setVisibility(View.GONE);
			optionLayout.setVisibility(View.GONE);
			if (answer.getAnswerCardList() != null
					&& answer.getAnswerCardList().size() > 1) {
				indexBtn.setVisibility(View.VISIBLE);
				indexBtn.setText("1/"
						+ answer.getAnswerCardList().size());
			} else {
				indexBtn.setVisibility(View.GONE);
			}
			if (answer.getCostTime() < 60) {
				costTimeText.setText(answer.getCostTime() + "s");
			} else {
				costTimeText.setText((answer.getCostTime() / 60) + "m");
			}
			correctGroup.setVisibility(View.VISIBLE);
			if (answer.getAnswerCardList()!=null&&answer.getAnswerCardList().size()>0) {
				AnswerCard card=answer.getAnswerCardList().get(0);
				changeStatus(card.getResultInt());
			}
			if (isCorrect) {
				isSave=true;
			}else {
				isSave=false;
			}
			choiceGroup(isSave);

			ParentQuestion pq=getPracitce();
			// Throws if no item matches eid and uid, since getCommited is called on the result.
			if (isSave) {
				if (pq.getCommited()==0) {
					sureBtn.setVisibility(View.VISIBLE);
				}else {
					sureBtn.setVisibility(View.GONE);
				}
			}else {
				sureBtn.setVisibility(View.GONE);
			}
			indexBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPop(optionsLayout, answer, 0, 2);
					optionsLayout.setVisibility(View.GONE);	
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (canvas!=null) {
			canvas.recycleBitmap();
			canvas=null;
		}
		actionbar = null;
		actionBarleftBtn = null;
		titleText = null;
		searchLayout = null;
		rightBtn = null;
		pdialog = null;
		subjectText = null;
		group = null;
		sureBtn = null;
		optionLayout = null;
		optionsLayout = null;
		indexBtn = null;
		dingzIndexBtn = null;
		workScrollview = null;
		drafImg = null;
		questionWebView = null;
		correctGroup = null;
		yesBtn = null;
		errorBtn = null;
		carmeraList = null;
		cameraAdapter = null;
		explainBtn = null;
		costTimeText = null;
		dingzWindow = null;
		studentsWindow = null;
		typeGroup = null;
		studentBtn = null;
		dingzNumText = null;
		ratingBar = null;
		kidsTextView = null;
		if (allPractice != null) {
			allPractice.clear();
			allPractice = null;
		}
		if (pictrailPathList!=null) {
			pictrailPathList.clear();
			pictrailPathList=null;
		}
		System.gc();
	}
	

	/**
	 * Plays the shared hide animation and then marks the view gone; a view that is already hidden
	 * is left alone.
	 */
	private void hideView(View view) {
		if (view.getVisibility() == View.VISIBLE) {
			if (hideTranslate == null) {
				hideTranslate = AnimationUtil.getNameHideTranslate();
			}
			view.startAnimation(hideTranslate);
			view.setVisibility(View.GONE);
		}
	}

	private void showView(View view) {
		if (view.getVisibility() == View.GONE) {
			if (showTranslate == null) {
				showTranslate = AnimationUtil.getNameShowTranslate();
			}
			view.startAnimation(showTranslate);
			view.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Polls for new notifications at once and then every 10 seconds while online. onPause cancels
	 * and clears both timer and task, so each resume builds fresh ones, because a cancelled
	 * TimerTask cannot be scheduled again.
	 */
	private void startTimerTask(){
		if (timer==null) {
			timer=new Timer();
		}
		if (task==null) {
			task=new TimerTask() {
				@Override
				public void run() {
					if (MyApplication.getInstance().checkNetworkConnection()) {
						getNotifyVolley();
					}
				}
			};
		}
		timer.schedule(task, 0, 10000);
	}
	
	
	/**
	 * Runs on the timer thread and only queues the request; the reply is handled through the
	 * Volley listener.
	 */
	private void getNotifyVolley(){
		 Map<String, String> params = new HashMap<String, String>();
         			params.put("appKey", "YOUR_APP_KEY");
         			params.put("v",ConfigInfo.apk_version_v);
         			params.put("method", ConfigInfo.getTNotify());
         			params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
         			params.put("uid", MyApplication.getInstance().getUserData().getUser().getUid());
         			String sign =SignUtils.sign(params, null,
         					"YOUR_APP_SECRET");
         			params.put("sign", sign);
         			System.out.println("params-->" + params.keySet());
         			VolleyUtil jsonRequest = new VolleyUtil(ConfigInfo.SERVER_URL,
         					new Response.Listener<JSONObject>() {

         						@Override
         						public void onResponse(JSONObject response) {
         							LogDebugger.info("post response:" + response);
         							if (response != null) {
         								NotifyData data = JsonUtils.createJsonBean(
         										response.toString(), NotifyData.class);
         								if (data!=null) {
         									initNotify(data);
         								}
         							} 
         						}
         					}, new Response.ErrorListener() {

         						@Override
         						public void onErrorResponse(VolleyError arg0) {
         							System.out.println("sorry,Error");
         						}

         					}, params);
         			MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	/**
	 * A non-blank message updates the banner text each time, but the banner and the system
	 * notification appear only when the banner was hidden. It is hidden again 3 seconds later
	 * through INT_HIDE_NOTIFY.
	 */
	private void initNotify(NotifyData data){
		if (data.getNewsend()!=null&&!data.getNewsend().trim().equals("")) {
			if (notifyText.getVisibility()==View.GONE) {
				showView(notifyText);	
				createNotifyAction(data.getNewsend().trim());
			}
			notifyText.setText(data.getNewsend().trim());
			handler.sendEmptyMessageDelayed(INT_HIDE_NOTIFY, 3000);
		}
		
	}
	private void stopTimerTask() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
	}
	/**
	 * The notification opens TMainActivity, and it plays the default sound only when the sound
	 * preference is on.
	 */
	private void createNotifyAction(String content) {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		if (mBuilder == null) {
			mBuilder = new NotificationCompat.Builder(this);
		}
		Intent intent = new Intent(this,TMainActivity.class);
		mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent,0));
		mBuilder.setContentTitle("课后作业")
				.setContentText(content)
				.setTicker("你有一份新作业需要批改!").setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT).setOngoing(false)
				.setSmallIcon(R.drawable.notifyicon);
		if (MyApplication.openVoice) {
			mBuilder.setDefaults(Notification.DEFAULT_SOUND);
		} else {
			mBuilder.setDefaults(0);
		}
		mNotificationManager.notify(MyApplication.notifyId, mBuilder.build());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (canvas!=null&&!isFilinsh) {
			saveTrailMethod(getPracitce(),true);		
		}
		stopTimerTask();
	}
	
	/**
	 * The triangle shows that the student button opens a picker; it is removed in by-question
	 * mode.
	 */
	private void showNameTriangle() {
		Drawable settingDrawable = getResources().getDrawable(
				R.drawable.btn_triangle_selector);
		settingDrawable.setBounds(0, 0,
				settingDrawable.getMinimumWidth(),
				settingDrawable.getMinimumHeight());
		studentBtn.setCompoundDrawables(null, null,
				settingDrawable, null);
	}
	private void hideNameTriangle() {
		studentBtn.setCompoundDrawables(null, null,
				null, null);
	}
	
	/**
	 * Maps a card result to the buttons: 0 clears both, 1 selects right, 2 selects wrong; other
	 * values leave them as they are.
	 */
	private void changeStatus(int result){
		if (result==0) {
			yesBtn.setSelected(false);
			errorBtn.setSelected(false);
		}else if (result==1) {
			yesBtn.setSelected(true);
			errorBtn.setSelected(false);
		}else if (result==2) {
			yesBtn.setSelected(false);
			errorBtn.setSelected(true);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("itemPositon", itemPositon);	
	}
	
	
	/**
	 * Loads correction strokes for one photo, then opens the photo popup through
	 * INT_DRAW_PICTRAIL. The strokes file is downloaded only when its name is listed in the
	 * correction's uploadPhotos or correctPhotos; otherwise the popup opens with no strokes. The
	 * canvas width preference is switched to the large width first.
	 */
	private void getPicTrail(final String picTrailUrl,final MobileKehouAnswer answer) {
		handler.sendEmptyMessage(INT_PROGRESS_SHOW);
		APPUtil.setUserIntPreferences(
				CorrectActivity.this,
				"canvaswidth",
				getResources().getDimensionPixelSize(R.dimen.big_width));
		RequestExecutor.doAsync(new Runnable() {
			
			@Override
			public void run() {
				if (downloader==null) {
					downloader=new HttpDownloader();
				}
				if (pictrailPathList!=null) {
					pictrailPathList.clear();
					pictrailPathList=null;
				}
				if (answer!=null&&answer.getCorrect()!=null) {
					if (answer.getCorrect().getUploadPhotos()!=null&&answer.getCorrect().getUploadPhotos().size()>0) {
						if (answer.getCorrect().getUploadPhotos().contains(picTrailUrl.trim())) {
							pictrailPathList=downloader.downfile(picTrailUrl);
						}else {
							if (answer.getCorrect().getCorrectPhotos()!=null&&answer.getCorrect().getCorrectPhotos().size()>0&&
									answer.getCorrect().getCorrectPhotos().contains(picTrailUrl.trim())) {
								pictrailPathList=downloader.downfile(picTrailUrl);
							}
						}
					}else {
						if (answer.getCorrect().getCorrectPhotos()!=null&&answer.getCorrect().getCorrectPhotos().size()>0&&
								answer.getCorrect().getCorrectPhotos().contains(picTrailUrl.trim())) {
							pictrailPathList=downloader.downfile(picTrailUrl);
						}
					}
				}	
				Message msg=new Message();
				msg.what=INT_DRAW_PICTRAIL;
				msg.obj=picTrailUrl;
				handler.sendMessage(msg);
			}
		});		
	}
	
	@Override
	public void listOnClicPic(int Rid,String url,MobileKehouAnswer answer) {
		if (!Utils.isFastClick()) {
			switch (Rid) {
			case R.id.afterhomework_camera_list_item:	
				String path=url.substring(0, url.lastIndexOf("."));
				path=path+".txt";
				getPicTrail(path,answer);
				break;	
				default:
					break;
			}
		}		
	}
	
	
	/**
	 * Saves the current item, then collects every item whose latest answer has no overall result
	 * above 0 and whose cards are all marked, and sends them together. Items with unmarked cards
	 * are skipped instead of stopping the batch.
	 */
	private void allCommit() {
		handler.sendEmptyMessage(INT_PROGRESS_SHOW);
		final ParentQuestion pq=getPracitce();
		RequestExecutor.doAsync(new Runnable() {
			
			@Override
			public void run() {
				handler.sendEmptyMessage(INT_PROGRESS_SHOW);
				saveTrailMethod(pq,true);
				if (allPractice!=null) {
					List<CorrectResult> results=new ArrayList<CorrectResult>();
					for (ParentQuestion commitPq:allPractice) {
						if (commitPq!=null) {
							if (commitPq.getHistoryList()!=null&&commitPq.getHistoryList().size()>0) {
								MobileKehouAnswer answer=commitPq.getHistoryList()
										.get(commitPq
												.getHistoryList().size() - 1);
								if (answer!=null) {
									if (answer.getCorrect()==null||answer.getCorrect().getResultInt()<=0) {
										if (answer.getAnswerCardList()!=null&&answer.getAnswerCardList().size()>0) {
											boolean isAllCorrect=true;
											StringBuilder sb=new StringBuilder();
											for (AnswerCard card:answer.getAnswerCardList()) {
												if (card.getResultInt()==0) {
													isAllCorrect=false;
													break;
												}else if (card.getResultInt()==1) {
													sb.append("true ,");
												}else {
													sb.append("false,");
												}
											}
											if (isAllCorrect) {
												
												CorrectResult correctAnswer=new CorrectResult();
												String result=sb.toString();
												if (result!=null&&result.length()>0) {
													result=result.substring(0, result.length()-1);
													correctAnswer.setResult(result);
												}
											    if (answer.getCorrect()!=null&&answer.getCorrect().getUploadPhotos()!=null&&
														answer.getCorrect().getUploadPhotos().size()>0) {
													// Unlike commitCorrect, only the new photo strokes
													// are sent here.
													correctAnswer.setCorrectPhotos(answer.getCorrect().getUploadPhotos());
												}
											    if (answer.getCorrect()!=null&&answer.getCorrect().getCorrectTrail()!=null) {
											    	correctAnswer.setCorrectTrail(answer.getCorrect().getCorrectTrail());
												}else{
													correctAnswer.setCorrectTrail("");
												}
												correctAnswer.setEid(commitPq.getId());
												correctAnswer.setDid(answer.getDid());
												correctAnswer.setUid(commitPq.getUid());
												results.add(correctAnswer);
											}
										}
									}
								}
							}
						}
					}
					if (results!=null&&results.size()>0) {
						allUpLoadFile(results,false);
					}
				}
			}
		});
	}
		
		/**
		 * Sends the marked items in one request and reads a boolean reply. On success the local
		 * flags are cleared through clearChacheData: a single commit hides the commit button, and
		 * a full commit closes the screen afterwards.
		 */
		private void commitAllQuestion(final List<CorrectItem> items,final boolean isSingle) {
		if (items != null && items.size() > 0) {
			handler.sendEmptyMessage(INT_PROGRESS_SHOW);
			Map<String, String> params = new HashMap<String, String>();
			params.put("appKey", "YOUR_APP_KEY");
			params.put("v", ConfigInfo.apk_version_v);
			params.put("method", ConfigInfo.getTeacherAllCorrect());
			params.put("sessionId", MyApplication.getInstance().getUserData()
					.getSessionId());
			params.put("pid", pid);
			params.put("cid", MyApplication.getInstance().getCid());
			params.put("items", JsonUtils.objectTostring9(items));
			String sign = SignUtils.sign(params, null,
					"YOUR_APP_SECRET");
			params.put("sign", sign);
			LogDebugger.info("请求题目的参数param:" + params.keySet());
			VolleyBooleanUtil jsonRequest = new VolleyBooleanUtil(
					ConfigInfo.SERVER_URL, new Response.Listener<Boolean>() {

						@Override
						public void onResponse(Boolean response) {
							LogDebugger.info("post response:" + response);
							if (response != null) {
								if (response) {
									if (isSingle) {
										MyToastInfo.ShowToast(CorrectActivity.this, "已批改");
										clearChacheData(items,false);
										sureBtn.setVisibility(View.GONE);
									}else {
										MyToastInfo.ShowToast(CorrectActivity.this, "已全部提交成功");	
										clearChacheData(items,true);
									}
								} else {
									MyToastInfo.ShowToast(CorrectActivity.this, "批改失败");
								}
							}
							handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError arg0) {
							LogDebugger.info("onErrorResponse:"
									+ arg0.getLocalizedMessage());
							if (arg0 instanceof TimeoutError) {
								MyToastInfo.ShowToast(CorrectActivity.this, "连接超时，请重新尝试");
							}
							handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
						}

					}, params);
			MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		}
	}
	

	
	/**
	 * Runs on the worker thread of commitCorrect or allCommit, because HttpConnecter.post blocks.
	 * Items without files go straight into the list. For the others, the trail and photo files are
	 * uploaded first and the returned names are stored on the item. The first failure stops the
	 * loop, and then nothing is committed.
	 */
	private void allUpLoadFile(List<CorrectResult> results,final boolean isSingle) {
		List<CorrectItem> items = new ArrayList<CorrectItem>();
		boolean isSubmmit = true;
		for (CorrectResult cr : results) {
			if (cr == null) {
				continue;
			}
			CorrectItem item = new CorrectItem();
			item.setDid(cr.getDid());
			item.setEid(cr.getEid());
			item.setUid(cr.getUid());
			item.setResults(cr.getResult());
			File trailFile = null;
			if (cr.getCorrectTrail() != null
					&& !cr.getCorrectTrail().trim().equals("")) {
				String path = GlobalPar.getTeacherTrail()
						+ cr.getCorrectTrail();
				File file = new File(path);
				if (file.exists()) {
					trailFile = file;
				}
			}
			ArrayList<File> picattachments = new ArrayList<File>();
			if (cr.getCorrectPhotos() != null
					&& cr.getCorrectPhotos().size() > 0) {
				// Photo stroke files are looked up in the teacher trail folder, where
				// showCameraPop wrote them; names that do not exist locally are skipped.
				for (String s : cr.getCorrectPhotos()) {
					if (s == null || s.trim().equals("")) {
						continue;
					}
					String cameraUrl = GlobalPar.getTeacherTrail() + s;
					File f = new File(cameraUrl);
					if (f.exists()) {
						picattachments.add(f);
					}
				}
			}
			if (trailFile==null&&picattachments.size()<=0) {
				items.add(item);
			}else {
				ArrayList<NameValuePair> formparams = new ArrayList<NameValuePair>();
				formparams.add(new BasicNameValuePair("sessionId",
						MyApplication.getInstance().getUserData().getSessionId()));
				if (ConfigInfo.UPLOAD_ANSWER == null
						|| ConfigInfo.UPLOAD_ANSWER.trim().equals("")) {
					ConfigInfo.UPLOAD_ANSWER = APPUtil.getUserDataStr(
							CorrectActivity.this, "upload");
				}
				String response;
				try {
					response = HttpConnecter.post(
							ConfigInfo.UPLOAD_ANSWER, formparams, trailFile,
							picattachments, true);
				} catch (IOException e) {
					isSubmmit = false;
					handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
					break;
				}
				try {
					System.out.println("response:" + response);
					if (response == null || response.trim().equals("")
							|| response.trim().contains("failure")) {
						isSubmmit = false;
						MyToastInfo.ShowToast(this, "文件上传失败，请重试");
						handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
						break;
					} else {
						JSONObject json = new JSONObject(response);
						String trail = JsonUtils.getStringValue(json, "trail");
						if (trail != null && !trail.trim().equals("")) {
							item.setCorrectTrail(trail);
						}
						if (picattachments != null
								&& picattachments.size() > 0) {
							// Returned names under keys pic0 to pic(n-1) are joined with commas;
							// for example two photos give "u0,u1". A missing key leaves no entry,
							// so a missing last value can leave a trailing comma.
							String photos = "";
							int len = picattachments.size();
							for (int i = 0; i < len; i++) {
								String key = "pic" + i;
								String value = JsonUtils
										.getStringValue(json, key);
								if (value != null && !value.trim().equals("")) {
									if (i == len - 1) {
										photos += value;
									} else {
										photos += value + ",";
									}
								}
							}
							item.setPhotos(photos);
						}
						items.add(item);
					}
				} catch (Exception e) {
					isSubmmit = false;
					MyToastInfo.ShowToast(this, "文件上传后解析异常，请重试");
					handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
					break;
				}
			}			
		}
		if (items != null && items.size() > 0&&isSubmmit) {
			commitAllQuestion(items,isSingle);
		}else {
			handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
		}		
	}
	
	/**
	 * After a commit, merges the returned photo names into the correction's correctPhotos without
	 * duplicates and clears uploadPhotos. It then resets the pending flags and marks each item
	 * committed; with isFilinsh it closes the screen.
	 */
	private void clearChacheData(final List<CorrectItem> items,final boolean isFilinsh) {
		RequestExecutor.doAsync(new Runnable() {
			
			@Override
			public void run() {
				if (items!=null) {
					handler.sendEmptyMessage(INT_PROGRESS_SHOW);
					for (CorrectItem item:items) {
						String[] photos=item.getPhotos().split(",");
						ParentQuestion pq=getPracitce(item.getEid(), item.getUid());
						if (photos!=null&&photos.length>0) {
							List<String> listPic=new ArrayList<String>(Arrays.asList(photos));
							if (pq!=null&&pq.getHistoryList()!=null&&pq.getHistoryList().size()>0) {
								MobileKehouAnswer answer=pq.getHistoryList().get(pq.getHistoryList().size()-1);
								if (answer!=null) {
									if (answer.getCorrect()!=null) {
										if (answer.getCorrect().getCorrectPhotos()!=null) {
											for (String pic:listPic) {
												if (pic!=null&&!pic.trim().equals("")&&!answer.getCorrect().getCorrectPhotos().contains(pic.trim())) {
													answer.getCorrect().getCorrectPhotos().add(pic.trim());
												}
											}
										}else {
											answer.getCorrect().setCorrectPhotos(listPic);
										}
									}else {
										MobileKehouCorrect correct=new MobileKehouCorrect();
										correct.setCorrectPhotos(listPic);
										answer.setCorrect(correct);
									}
									answer.getCorrect().setUploadPhotos(null);
								}
								pq.setNeedCommit(0);
								pq.setNeedUploadTrail(0);
								pq.setNeedUploadPic(0);
								pq.setCommited(1);
							}
						}
					}
					handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
					if (isFilinsh) {
						handler.sendEmptyMessage(INT_FINISH);
					}
				}
			}
		});
	}

	/**
	 * Moves forward by student or by question depending on the mode, and only when not already at
	 * the last entry; the index itself changes in the handler after the trail is saved.
	 */
	public void next() {
		if (fragment != null && !fragment.isHidden()) {
			hideFragment();
		} else {
			if (MyApplication.correctType == 1) {
				if (currentStudentIndex < students.size() - 1) {
					changeSaveFile(getPracitce(), false, 3);	
				}
			} else {
				if (currentIndex < eids.size() - 1) {
					changeSaveFile(getPracitce(), false, 4);
				}
			}
		}
	}

	/**
	 * Moves back the same way, and only from an index above 0.
	 */
	public void pre() {
		if (fragment != null && !fragment.isHidden()) {
			hideFragment();
		} else {
			if (MyApplication.correctType == 1) {
				if (currentStudentIndex > 0) {
					changeSaveFile(getPracitce(), false, 1);
				}
			} else {
				if (currentIndex > 0 && eids != null) {
					changeSaveFile(getPracitce(), false, 2);
				}
			}
		}
	}
	/**
	 * Same search as getPracitce(), but for ids taken from a committed item instead of the current
	 * ones.
	 */
	private ParentQuestion getPracitce(String eid,String uid){
		ParentQuestion practice=null;
		if (allPractice!=null&&eid!=null&&uid!=null) {
			for (ParentQuestion pq:allPractice){
				if (pq.getId().trim().equals(eid.trim())&&pq.getUid().trim().equals(uid.trim())) {
					practice=pq;
					break;
				}
			}
		}
		return practice;
	}
	/**
	 * Runs on the main thread and ignores every message once the activity is finishing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (CorrectActivity.this == null
					|| CorrectActivity.this.isFinishing()) {
				return;
			}
			ParentQuestion  pq;
			String path ;
			switch (msg.what) {
			case INT_HIDE_NOTIFY:
				hideView(notifyText);
				break;
			case INT_DRAW_PICTRAIL:
				// The message carries the strokes file name; it is turned back into the photo
				// name, and drawing is allowed only when the item is markable.
				handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
				path=(String) msg.obj;
				path=path.substring(0, path.lastIndexOf("."));
				path=path+".jpg";
				pq=getPracitce();
				showCameraPop(path, pq,isCanCorrect&&isSave);
				break;
			case INT_PROGRESS_SHOW:
				if (CorrectActivity.this != null
						&& !CorrectActivity.this.isFinishing()) {
					if (pdialog != null && !pdialog.isShowing()) {
						pdialog.show();
					}
				}
				break;
			case INT_TO_STATISTICS:
				toStaticsAcitity();
				break;
			case INT_STUDENT_STATUS:
				handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
				showStudentGrid();
				break;
			case INT_OUTOFMEMORYERROR:
				MyToastInfo.ShowToast(CorrectActivity.this, "图片保存失败");
				handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
				break;
			case INT_CHANGE_CAMERA_LIST:
				if (cameraAdapter!=null) {
					cameraAdapter.change();
				}	
				// Closes the photo popup after its strokes were saved and the photo list was
				// refreshed.
				window.dismiss();
				handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
				break;
			case INT_TIPS:
				handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
				MyToastInfo.ShowToast(
						CorrectActivity.this,"还有未被批改的答题卡");
				break;
			case INT_SWITCHER_PRACTICE:
				// True means items were read from the cache, so students are loaded next; false
				// means the cache was unreadable and the items are fetched from the server.
				boolean isSwitch=(Boolean)msg.obj;
				if (isSwitch) {
					getStudentCacheData(true);
				}else {
					getAllPractice();
				}
				break;
			// Draws the student's trail and the correction trail fetched by a getTrail call, unless
			// the question has changed since that call.
			case INT_DRAW_TRAIL:
				if (msg.arg1==trailRequest&&msg.obj!=null) {
					cache=(CacheTrail) msg.obj;
					canvas.setDrafTrail(cache.getTrailPath());
					canvas.setCorrectTrail(cache.getCorrectPath());
				}
				handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
				break;
			case INT_SAVE_DRAW_TRAIL:
				// Copies the canvas bitmap into the draft image and then clears the live strokes,
				// so the drawing stays visible beneath the canvas.
				drafImg.setVisibility(View.VISIBLE);
				canvas.invalidate();
				try {
					Bitmap bm = Bitmap.createBitmap(canvas.getmBitmap());
					drafImg.setImageBitmap(bm);
					canvas.clearTrail();
				} catch (OutOfMemoryError e) {
					MyToastInfo.ShowToast(CorrectActivity.this, "资源加载失败");
					}
				break;
			case INT_SAVE_PRE_STU:
				// The index changes before the bounds check, so a move that fails the check still
				// leaves the index moved.
				currentStudentIndex--;
				if (students!=null&&students.size()>currentStudentIndex&&currentStudentIndex>=0) {
					uid=students.get(currentStudentIndex).getId();
					studentBtn.setText(students.get(currentStudentIndex).getName());		
					pq=getPracitce();
					if (pq!=null) {
						changeQuestion(pq);
					}
				}
				break;
			case INT_SAVE_PRE_QUES:
				currentIndex--;
				if (eids != null&&eids.size()>currentIndex&&currentIndex>=0) {
					eid = eids.get(currentIndex);
					indextView.setText(Html.fromHtml("<font  color='#57BB76'><b>"
							+ (currentIndex + 1) + "</b></font>/" + eids.size()));
					pq=getPracitce();
					if (pq!=null) {
						changeQuestion(pq);
					}
				}
				break;
			case INT_SAVE_NEXT_STU:
				currentStudentIndex++;
				if (students!=null&&students.size()>currentStudentIndex) {
					uid=students.get(currentStudentIndex).getId();
					studentBtn.setText(students.get(currentStudentIndex).getName());	
					pq=getPracitce();
					if (pq!=null) {
						changeQuestion(pq);
					}
				}
				break;
			case INT_SAVE_NEXT_QUES:
				currentIndex++;
				if (eids != null&&eids.size()>currentIndex) {
					eid = eids.get(currentIndex);
					indextView.setText(Html.fromHtml("<font  color='#57BB76'><b>"
							+ (currentIndex + 1) + "</b></font>/" + eids.size()));
					pq=getPracitce();
					if (pq!=null) {
						changeQuestion(pq);
					}
					}
				break;
			case INT_SAVE_SWITCH_QUES:
				// Jumps straight to the question index held in itemEid.
				currentIndex=itemEid;
				if (eids != null&&eids.size()>currentIndex) {
					eid = eids.get(currentIndex);
					pq=getPracitce();
					if (pq!=null) {
						changeQuestion(pq);
					}
				}	
				break;
			case INT_SAVE_SWITCH_TYPE:
				// Switching to by-student mode always starts from the first student.
				if (students!=null&&students.size()>0) {
					currentStudentIndex=0;
					uid=students.get(currentStudentIndex).getId();
					studentBtn.setText(students.get(currentStudentIndex).getName());		
					pq=getPracitce();
					if (pq!=null) {
						changeQuestion(pq);
					}
				}
				break;
			case INT_FINISH:
				myfinish();
				break;
			case INT_PROGRESS_DISMISS:
				if (CorrectActivity.this != null
						&& !CorrectActivity.this.isFinishing()) {
					if (pdialog != null && pdialog.isShowing()) {
						pdialog.dismiss();
					}
				}
				break;
			case INT_SAVE_SWITCH_STU:
				// Uses the grid position stored when the student was picked.
				if (students!=null&&students.size()>itemPositon) {
					uid=students.get(itemPositon).getId();
					currentStudentIndex=itemPositon;
					studentBtn.setText(students.get(itemPositon).getName());	
					pq=getPracitce();
					if (pq!=null) {
						changeQuestion(pq);
					}
				}
				
				break;
			case INT_SHOW_SURE:
				// A new mark on a markable item makes it uncommitted again, so the commit button
				// shows and stays visible.
				if (isSave) {
					sureBtn.setVisibility(View.VISIBLE);
					getPracitce().setCommited(0);
				}		
				break;
			case INT_SHOW_SURE2:
				if (isSave) {
					sureBtn.setVisibility(View.VISIBLE);
				}		
				break;
			}
		}
	};

}
