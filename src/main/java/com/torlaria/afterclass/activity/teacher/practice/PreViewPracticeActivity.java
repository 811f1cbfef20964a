/*
 * Shows a read-only preview of a practice's questions, one at a time, with the recorded answer of
 * each question. When a pid extra is given, the question list comes from a signed server request
 * and is also written to a per-user file; otherwise it is read from the filePath extra, and an eid
 * extra picks the starting question. Every move between questions goes through the main-thread
 * handler, which calls changeQuestion to reset the widgets and render the question. For type 1
 * questions, changeQuestion also shows the last recorded answer cards and fetches that answer's
 * drawn trail in the background. The counter trailRequest ties each trail download to the question
 * change that started it, so only the latest result is drawn, while next and pre close an open
 * explanation instead of moving.
 */
package com.torlaria.afterclass.activity.teacher.practice;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.student.SMainActivity;
import com.torlaria.afterclass.adapter.ManCardAdapter;
import com.torlaria.afterclass.adapter.ManCardAdapter2;
import com.torlaria.afterclass.adapter.SDingzIndexAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.fragment.ExplainFragment;
import com.torlaria.afterclass.inter.ListOnClickListener;
import com.torlaria.afterclass.log.LogDebugger;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.CacheTrail;
import com.torlaria.afterclass.model.DrawPath;
import com.torlaria.afterclass.model.EditPractice;
import com.torlaria.afterclass.model.MobileKehouAnswer;
import com.torlaria.afterclass.model.ParentQuestion;
import com.torlaria.afterclass.model.UserAnser;
import com.torlaria.afterclass.network.RequestExecutor;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyUtil;
import com.torlaria.afterclass.util.APPUtil;
import com.torlaria.afterclass.util.AnimationUtil;
import com.torlaria.afterclass.util.FileCache;
import com.torlaria.afterclass.util.HttpDownloader;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.util.ServerUtil;
import com.torlaria.afterclass.util.Utils;
import com.torlaria.afterclass.view.CustomProgressDialog;
import com.torlaria.afterclass.view.HorizontalListView;
import com.torlaria.afterclass.view.MyWebView;
import com.torlaria.afterclass.view.PreCanvasScrollView;
import com.torlaria.afterclass.view.SCanvasView;
import com.torlaria.afterclass.view.SOptionLinearLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The ListOnClickListener callbacks here have empty bodies; view clicks reach onClick, and next
 * and pre are the public entry points for moving between questions.
 */
public class PreViewPracticeActivity extends FragmentActivity implements
		OnClickListener, ListOnClickListener {

	private RelativeLayout actionbar = null;

	private Button actionBarleftBtn = null;

	private TextView titleText = null;

	private LinearLayout searchLayout = null;

	private Button rightBtn = null;

	private CustomProgressDialog pdialog = null;

	private TextView subjectText = null;

	private RadioGroup group = null;

	private Button sureBtn = null;

	private SOptionLinearLayout optionLayout = null;

	private LinearLayout optionsLayout = null;

	private Button indexBtn = null;

	private Button dingzIndexBtn = null;

	private TextView indextView = null;

	private PreCanvasScrollView workScrollview = null;

	private SCanvasView canvas = null;

	private MyWebView questionWebView = null;

	private LinearLayout correctGroup = null;

	private HorizontalListView carmeraList = null;

	private CheckBox explainBtn = null;

	private ImageButton cameraBtn = null;

	private Chronometer costTimeText = null;

	private TextView dingzNumText = null;

	private RatingBar ratingBar = null;

	private TextView kidsTextView = null;

	private PopupWindow window = null;

	/**
	 * Practice id from the intent; when set, questions are fetched from the server, otherwise they
	 * are read from the filePath extra.
	 */
	private String pid = null;

	/**
	 * Id of the question to open first; restored from saved state in onCreate, then replaced by
	 * the intent extra when one is present.
	 */
	private String eid = null;

	private ExplainFragment fragment = null;

	private Map<String, List<String>> answersMap = null;

	private List<UserAnser> userAnsersList = null;

	private List<DrawPath> pictrailPathList = null;

	private List<ParentQuestion> questionsList = null;

	/**
	 * Zero-based position in questionsList of the shown question; the counter text shows it plus
	 * one.
	 */
	private int currentIndex = 0;

	private int childIndex = 0;

	private String imagePath = null;

	/**
	 * Target index for INT_CHANGE_PRACTICE, which copies it into currentIndex.
	 */
	private int temptIndex = 0;

	/**
	 * Cost time of the shown answer, taken from getCostTime and saved with the instance state.
	 */
	private int miss = 0;

	/**
	 * Only ever false in this screen; passed to setCandraw, initLayout and ManCardAdapter.
	 */
	private boolean isSave = false;

	private String status = null;

	private List<String> nocommitEids = null;

	private List<MobileKehouAnswer> needCommitAnswer = null;

	private HttpDownloader downloader = null;

	/**
	 * Last CacheTrail accepted by the INT_DRAW_TRAIL case.
	 */
	private CacheTrail cache = null;

	/**
	 * Generation counter: changeQuestion increments it and getTrail tags its result with the value
	 * at call time, so the handler can tell stale results apart.
	 */
	private int trailRequest = 0;

	private Button yesBtn = null;

	private Button errorBtn = null;

	private SDingzIndexAdapter dingAdapter = null;

	private PopupWindow cameraWindow = null;

	private TextView notifyText = null;

	private Timer timer = null;

	private TimerTask task = null;

	private NotificationManager mNotificationManager = null;

	private NotificationCompat.Builder mBuilder = null;

	private final int INT_HIDE_NOTIFY = 1001;

	private LinearLayout topTextLayout = null;

	private TranslateAnimation showTranslate = null;

	private TranslateAnimation hideTranslate = null;

	private final int INT_REQCODE_CAMERA = 101;

	/**
	 * Handler message codes; each code the handler switches on must stay distinct from the others.
	 */
	private final int INT_PROGRESS_SHOW = 1;

	private final int INT_PROGRESS_DISMISS = 2;

	private final int INT_PROGRESS_FINISH = 39;

	private final int INT_DRAW_TRAIL = 40;

	private final int INT_COMMIT_DADA = 43;

	private final int INT_CHANGE_NUMBER = 44;

	private final int INT_FINISH = 45;

	private final int INT_CHANGE_PRE = 46;

	private final int INT_CHANGE_NEXT = 47;

	private final int INT_CHANGE_PRACTICE = 49;

	private final int INT_CHANGE_COMMIT = 50;

	/**
	 * Built in a field initializer on the main thread, so every case runs on the UI thread,
	 * including messages posted from the background runnable in getTrail.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			// After finish or onDestroy, isFinishing is true, so queued messages stop here before
			// they touch views that onDestroy set to null.
			if (PreViewPracticeActivity.this == null
					|| PreViewPracticeActivity.this.isFinishing()) {
				return;
			}

			switch (msg.what) {

			case INT_DRAW_TRAIL:

				if (PreViewPracticeActivity.this != null
						&& !PreViewPracticeActivity.this.isFinishing()) {

					// arg1 carries the trailRequest value from when getTrail was called. Example:
					// getTrail sent 5, then a move raised trailRequest to 6, so this message is
					// dropped and the canvas is left alone.
					if (msg.arg1 == trailRequest && msg.obj != null) {
						cache = (CacheTrail) msg.obj;
						canvas.setDrafTrail(cache.getTrailPath());
						canvas.setCorrectTrail(cache.getCorrectPath());
					}
				}

				break;

			// obj must be an Integer holding the zero-based target index.
			case INT_CHANGE_NUMBER:

				// Progress show and dismiss are queued rather than run inline, so both are handled
				// after this case returns, in the order sent.
				handler.sendEmptyMessage(INT_PROGRESS_SHOW);

				Integer i = (Integer) msg.obj;

				currentIndex = i;

				childIndex = 0;

				changeQuestion(currentIndex, childIndex);

				if (questionsList != null) {

					// Shows a one-based position over the total; for currentIndex 2 of 5 questions
					// the text reads 3/5, with the 3 bold and green.
					indextView.setText(Html
							.fromHtml("<font style='font-weight:bold;' color='#57BB76'>"
									+ (currentIndex + 1)
									+ "</font>"
									+ "/"
									+ questionsList.size()));
				}

				handler.sendEmptyMessage(INT_PROGRESS_DISMISS);

				break;

			case INT_PROGRESS_SHOW:

				if (PreViewPracticeActivity.this != null
						&& !PreViewPracticeActivity.this.isFinishing()
						&& pdialog != null && !pdialog.isShowing()) {
					pdialog.show();
				}
				break;

			case INT_PROGRESS_DISMISS:

				if (PreViewPracticeActivity.this != null
						&& !PreViewPracticeActivity.this.isFinishing()
						&& pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}

				break;

			case INT_HIDE_NOTIFY:

				hideView(notifyText);

				break;

			case INT_PROGRESS_FINISH:

				PreViewPracticeActivity.this.myfinish();

				break;

			case INT_FINISH:

				PreViewPracticeActivity.this.myfinish();

				break;

			case INT_CHANGE_PRE:

				handler.sendEmptyMessage(INT_PROGRESS_SHOW);

				// pre only sends this message when currentIndex is above 0, so the decrement stays
				// in range.
				currentIndex--;

				childIndex = 0;

				changeQuestion(currentIndex, childIndex);

				if (questionsList != null) {

					indextView.setText(Html
							.fromHtml("<font style='font-weight:bold;' color='#57BB76'>"
									+ (currentIndex + 1)
									+ "</font>"
									+ "/"
									+ questionsList.size()));
				}

				handler.sendEmptyMessage(INT_PROGRESS_DISMISS);

				break;

			case INT_CHANGE_NEXT:

				handler.sendEmptyMessage(INT_PROGRESS_SHOW);

				// next only sends this message when another question follows the current one.
				currentIndex++;

				childIndex = 0;

				changeQuestion(currentIndex, childIndex);

				if (questionsList != null) {

					indextView.setText(Html
							.fromHtml("<font style='font-weight:bold;' color='#57BB76'>"
									+ (currentIndex + 1)
									+ "</font>"
									+ "/"
									+ questionsList.size()));
				}
				handler.sendEmptyMessage(INT_PROGRESS_DISMISS);

				break;

			case INT_CHANGE_PRACTICE:

				handler.sendEmptyMessage(INT_PROGRESS_SHOW);

				currentIndex = temptIndex;

				childIndex = 0;

				changeQuestion(currentIndex, childIndex);

				if (questionsList != null) {

					indextView.setText(Html
							.fromHtml("<font style='font-weight:bold;' color='#57BB76'>"
									+ (currentIndex + 1)
									+ "</font>"
									+ "/"
									+ questionsList.size()));
				}

				handler.sendEmptyMessage(INT_PROGRESS_DISMISS);

				break;

			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pre_homework_layout);

		// Only eid and index are read back here; initData may then replace eid from the intent and
		// recompute currentIndex from it.
		if (savedInstanceState != null) {

			eid = savedInstanceState.getString("eid");

			currentIndex = savedInstanceState.getInt("index");
		}

		// Screen width minus the activity padding; for example, a 1080 px screen with 32 px
		// padding gives 1040.
		int canvasWidih = MyApplication.getInstance().getScreenWidth()
				- getResources().getDimensionPixelSize(
						R.dimen.activity_padding);
		/**
		 * 保存画布的宽度
		 */
		APPUtil.setUserIntPreferences(this, "canvaswidth", canvasWidih);

		// Copies stored user flags into statics on MyApplication.
		MyApplication.isTeacher = APPUtil.getUserDataBoolean(
				PreViewPracticeActivity.this, "teacherType");

		MyApplication.openVoice = APPUtil.getUserDataBoolean(
				PreViewPracticeActivity.this, "voice");

		ServerUtil.getServerInfo(this);

		// The dialog appears at once and stays up until the load sends its first
		// INT_PROGRESS_DISMISS.
		if (pdialog == null) {
			pdialog = new CustomProgressDialog(PreViewPracticeActivity.this);
			pdialog.setCanceledOnTouchOutside(false);
			pdialog.setCancelable(false);// 加载过程中无法取消，只能等待加载结束
			pdialog.show();
		}

		// Views must be looked up before initData uses them, and initData starts the load, so this
		// order is required.
		initview();

		initData();

		addListener();

	}

	private void addListener() {

		// Tapping the notify banner hides it and leaves the screen.
		notifyText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				hideView(notifyText);

				PreViewPracticeActivity.this.myfinish();
			}
		});
	}

	private void initview() {

		// The action bar widgets are looked up inside the bar layout rather than across the whole
		// window.
		actionbar = (RelativeLayout) this
				.findViewById(R.id.afterhomework_pre_actionbar);

		rightBtn = (Button) actionbar.findViewById(R.id.action_bar_right_btn);

		actionBarleftBtn = (Button) actionbar
				.findViewById(R.id.action_bar_left_btn);

		titleText = (TextView) actionbar
				.findViewById(R.id.action_bar_title_text);

		searchLayout = (LinearLayout) actionbar
				.findViewById(R.id.action_bar_edit_layout);

		subjectText = (TextView) this
				.findViewById(R.id.after_homework_pre_question_type);

		group = (RadioGroup) findViewById(R.id.after_homework_pre_group_layout);

		sureBtn = (Button) findViewById(R.id.after_practice_pre_save_button);

		optionLayout = (SOptionLinearLayout) this
				.findViewById(R.id.after_practice_pre_question_option_layout);

		optionsLayout = (LinearLayout) this
				.findViewById(R.id.after_practice_pre_question_options_layout);

		indexBtn = (Button) this
				.findViewById(R.id.after_practice_pre_question_index_btn);

		dingzIndexBtn = (Button) this
				.findViewById(R.id.after_practice_pre_time_btn);

		indextView = (TextView) this
				.findViewById(R.id.after_homework_pre_question_index);

		workScrollview = (PreCanvasScrollView) this
				.findViewById(R.id.after_practice_pre_item_content);

		canvas = (SCanvasView) workScrollview
				.findViewById(R.id.answer_canvas_view);

		questionWebView = (MyWebView) workScrollview
				.findViewById(R.id.question_web_view);

		correctGroup = (LinearLayout) findViewById(R.id.after_practice_pre_correct_group);

		carmeraList = (HorizontalListView) findViewById(R.id.after_practice_pre_camera_list);

		cameraBtn = (ImageButton) this
				.findViewById(R.id.after_homework_pre_pic_btn);

		explainBtn = (CheckBox) this
				.findViewById(R.id.after_homework_pre_explain_btn);

		costTimeText = (Chronometer) findViewById(R.id.pre_homework_costtime);

		dingzNumText = (TextView) findViewById(R.id.afterhomework_pre_dingzNum);

		ratingBar = (RatingBar) findViewById(R.id.after_homework_pre_question_ratingbar);

		kidsTextView = (TextView) findViewById(R.id.after_homework_pre_question_knowledgs_text);

		notifyText = (TextView) this
				.findViewById(R.id.afterhomework_pre_notify);

		yesBtn = (Button) this.findViewById(R.id.after_practice_pre_correct_right);

		errorBtn = (Button) this
				.findViewById(R.id.after_practice_pre_correct_error);

		topTextLayout = (LinearLayout) findViewById(R.id.afterhomework_pre_top_layout);

	}

	private void initData() {

		titleText.setText(getIntent().getStringExtra("title"));

		titleText.setVisibility(View.VISIBLE);

		rightBtn.setVisibility(View.GONE);

		rightBtn.setText("提 交");

		searchLayout.setVisibility(View.GONE);

		actionBarleftBtn.setOnClickListener(this);

		rightBtn.setOnClickListener(this);

		explainBtn.setOnClickListener(this);

		cameraBtn.setOnClickListener(this);

		// Raises the canvas above its siblings so it is drawn over them.
		canvas.bringToFront();

		// Selects the first radio button; the group must have at least one child.
		group.check(group.getChildAt(0).getId());

		reSetLeftDrawable(R.drawable.back_bg);

		actionBarleftBtn.setText("");

		// 预览时隐藏计时和作答相关控件

		costTimeText.setVisibility(View.GONE);

		rightBtn.setVisibility(View.GONE);

		cameraBtn.setVisibility(View.GONE);

		group.setVisibility(View.GONE);

		topTextLayout.setVisibility(View.GONE);

		// Drawing is turned off because this screen only previews answers.
		canvas.setCandraw(false);

		Bundle bundle = this.getIntent().getExtras();

		// pid and eid are taken only when present; a missing eid keeps the value restored in
		// onCreate.
		if (bundle != null && bundle.containsKey("pid")) {

			pid = bundle.getString("pid");
		}

		if (bundle != null && bundle.containsKey("eid")) {

			eid = bundle.getString("eid");
		}

		// Precondition: the intent carries extras, because bundle is dereferenced here without a
		// null check.
		getPractices(pid, eid, bundle.getString("filePath"));

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.action_bar_left_btn:

			// Utils.isFastClick filters rapid repeats; a press first closes an open explanation,
			// and only a press with none open leaves the screen.
			if (!Utils.isFastClick()) {

				if (fragment != null && !fragment.isHidden()) {

					hideFragment();

				} else if (PreViewPracticeActivity.this != null
						&& !isFinishing()) {
					myfinish();
				}

			}
			break;

		case R.id.after_homework_pre_explain_btn:

			// The check box state after the click decides the action: checked opens the
			// explanation for the current question, unchecked hides it.
			if (explainBtn.isChecked()) {

				if (questionsList != null
						&& (fragment == null || fragment.isHidden())) {

					switfragment();
				}
			} else {

				if (questionsList != null && fragment != null
						&& !fragment.isHidden()) {

					hideFragment();
				}
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Both sources number the questions from 1, choose currentIndex from eid and render through
	 * initDataList; the server path also caches the fetched list to a file.
	 */
	private void getPractices(final String pid, final String eid, String filePath) {

		if (pid != null) {

			handler.sendEmptyMessage(INT_PROGRESS_SHOW);

			Map<String, String> params = new HashMap<String, String>();

			params.put("appKey", "YOUR_APP_KEY");

			params.put("v", ConfigInfo.apk_version_v);

			params.put("method", ConfigInfo.getEditPractice());

			params.put("sessionId", MyApplication.getInstance().getUserData()
					.getSessionId());

			params.put("pid", pid);

			// The signature covers every parameter put so far, so sign itself must be added after
			// signing and no parameter may be added later.
			String sign = SignUtils.sign(params, null, "YOUR_APP_SECRET");

			params.put("sign", sign);

			// 会话标识和签名不写入日志
			Map<String, String> logParams = new HashMap<String, String>(params);

			logParams.remove("sessionId");

			logParams.remove("sign");

			LogDebugger.info("请求题目的参数param:" + logParams.toString());

			VolleyUtil jsonRequest = new VolleyUtil(ConfigInfo.SERVER_URL,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {

							LogDebugger.info("post response:" + response);

							if (response != null) {

								EditPractice editPractice = JsonUtils
										.createJsonBean(response.toString(),
												EditPractice.class);

								// The cache file name depends only on the user id, so each fetch
								// overwrites the last one for that user: the teacher root, then
								// the hash code of the uid followed by createpractice, then .txt.
								String fileName = MyApplication.getInstance()
										.getUserData().getUser().getUid()
										+ "createpractice";

								String filePath = GlobalPar.getTeacherRoot()
										+ fileName.hashCode() + ".txt";

								questionsList = editPractice.getExamItemList();

								FileCache.writeObjectPq(filePath,
										questionsList);

								if (questionsList != null
										&& questionsList.size() > 0) {

									for (int i = 0; i < questionsList.size(); i++) {

										// setIndex stores one-based numbers; for example, the
										// third question gets 3.
										questionsList.get(i)
												.setIndex(i + 1);
									}

									// The first question whose id equals eid becomes current; when
									// none matches, currentIndex keeps its earlier value, which
									// may be the one restored in onCreate.
									if (eid != null) {

										for (int i = 0; i < questionsList
												.size(); i++) {

											if (questionsList.get(i).getId()
													.equals(eid)) {

												currentIndex = i;

												break;
											}
										}
									} else {

										// The parameter shadows the field, so the field is cleared
										// through the activity reference.
										PreViewPracticeActivity.this.eid = null;
									}

									PreViewPracticeActivity.this
											.initDataList();

								} else {

									MyToastInfo.ShowToast(
											PreViewPracticeActivity.this,
											"没有作业");

								}

							}

							// Dismiss is sent for every response, whether or not it held
							// questions.
							handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError arg0) {

							LogDebugger.info("onErrorResponse:"
									+ arg0.getLocalizedMessage());

							// Only timeouts show a message; other errors just close the progress
							// dialog.
							if (arg0 instanceof TimeoutError) {

								MyToastInfo.ShowToast(
										PreViewPracticeActivity.this, "连接超时，请重新尝试");

							}

							handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
						}
					}, params);

			// Volley delivers both callbacks on the main thread once the request completes.
			MyApplication.getInstance().getRequestQueue().add(jsonRequest);

		} else {

			// Read on the calling thread; a null result leaves the screen without a question and
			// only closes the dialog.
			questionsList = FileCache.readObjectPq(filePath);

			if (questionsList != null) {

				for (int i = 0; i < questionsList.size(); i++) {

					questionsList.get(i).setIndex(i + 1);
				}

				if (eid != null) {

					this.eid = eid;

					for (int i = 0; i < questionsList.size(); i++) {

						if (questionsList.get(i).getId().equals(eid)) {

							currentIndex = i;

							break;
						}
					}
				} else {

					this.eid = null;
				}

				PreViewPracticeActivity.this.initDataList();

				PreViewPracticeActivity.this.initDataList();

			}

			handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
		}

	}

	/**
	 * Does nothing until questionsList is set; otherwise it updates the counter and renders
	 * currentIndex.
	 */
	protected void initDataList() {

		if (PreViewPracticeActivity.this != null
				&& !PreViewPracticeActivity.this.isFinishing()) {

			if (questionsList == null) {

				return;
			}

			indextView.setText(Html
					.fromHtml("<font style='font-weight:bold;' color='#57BB76'>"
							+ (currentIndex + 1)
							+ "</font>" + "/" + questionsList.size()));

			changeQuestion(currentIndex, childIndex);
		}
	}

	/**
	 * Resets the answer widgets first, then renders the question at index. With no list or an
	 * out-of-range index it returns after the reset, and the previously loaded question content
	 * stays on screen.
	 */
	private void changeQuestion(int index, int childIndex) {

		if (!PreViewPracticeActivity.this.isFinishing()) {

			dingzIndexBtn.setVisibility(View.GONE);
			costTimeText.stop();
			group.check(group.getChildAt(0).getId());

			canvas.setRubber(false);

			// Raised before the range check, so a pending trail download from the previous
			// question is discarded even when nothing new is shown.
			trailRequest++;

			if (questionsList == null || questionsList.size() <= index) {

				return;
			}

			final ParentQuestion pq = questionsList.get(index);

			System.out.println("历史："
					+ JsonUtils.objectTostring51(pq.getHistoryList()));

			questionWebView.clearCache(true);

			// Shows the history size minus one; for example, 3 entries give 2, a null list gives 0
			// and an empty list gives -1.
			dingzNumText
					.setText((pq.getHistoryList() == null ? 0 : pq
							.getHistoryList().size() - 1) + "");

			canvas.bringToFront();

			canvas.clearScreen();

			carmeraList.setVisibility(View.GONE);

			subjectText.setText(pq.getTx());

			correctGroup.setVisibility(View.GONE);

			// getMobilePropScope must return non-null here.
			ratingBar.setRating(pq.getMobilePropScope().getDifLevel());

			kidsTextView.setText("");

			questionWebView.loadHtmlContent2(pq);

			workScrollview.scrollToTop();

			// Type 1 fills the option layout, card index button and canvas trail. Every other type
			// hides all answer controls and only wires the index button to the first recorded
			// answer.
			if (pq.getTxType() == 1) {

				if (pq.getHistoryList() != null
						&& pq.getHistoryList().size() > 0) {

					// For type 1, the cost time, card count, cards and trail come from the last
					// history entry.
					final MobileKehouAnswer answer = pq.getHistoryList().get(
							pq.getHistoryList().size() - 1);

					if (answer != null) {

						miss = answer.getCostTime();

						optionsLayout.setVisibility(View.VISIBLE);
						optionLayout.setVisibility(View.VISIBLE);
						correctGroup.setVisibility(View.GONE);

						optionLayout.setAnswerCards(answer.getAnswerCardList());

						// The index button appears only for more than one card and starts at 1/N;
						// for example, 4 cards give 1/4.
						if (answer.getAnswerCardList() != null
								&& answer.getAnswerCardList().size() > 1) {

							indexBtn.setVisibility(View.VISIBLE);
							indexBtn.setText("1/"
									+ answer.getAnswerCardList().size());

						} else {

							indexBtn.setVisibility(View.GONE);

						}

						sureBtn.setVisibility(View.GONE);

						isSave = false;

						canvas.setCandraw(isSave);

						optionLayout.initLayout(0, isSave, pq.getTxStyle());

						// A new listener replaces the one set for the previous question, so the
						// popup uses this question's answer.
						indexBtn.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								showPop(optionsLayout, answer, pq.getTxStyle(),
										pq.getTxType());

								optionsLayout.setVisibility(View.GONE);

							}
						});

						// Only the answer trail is fetched; no correction URL is passed.
						getTrail(answer.getAnswerTrail(), null);
					}
				}

			} else {

				optionsLayout.setVisibility(View.GONE);
				carmeraList.setVisibility(View.GONE);
				sureBtn.setVisibility(View.GONE);
				dingzIndexBtn.setVisibility(View.GONE);
				optionLayout.setVisibility(View.GONE);
				correctGroup.setVisibility(View.GONE);
				indexBtn.setVisibility(View.GONE);

				if (pq.getHistoryList() != null
						&& pq.getHistoryList().size() > 0) {

					// Non-type-1 questions use the first history entry rather than the last.
					final MobileKehouAnswer answer = pq.getHistoryList().get(0);

					dingzIndexBtn.setVisibility(View.GONE);

					sureBtn.setVisibility(View.GONE);

					miss = answer.getCostTime();

					isSave = false;

					rightBtn.setVisibility(View.GONE);

					group.setVisibility(View.GONE);

					cameraBtn.setVisibility(View.GONE);

					sureBtn.setVisibility(View.GONE);

					if (answer != null) {

						final MobileKehouAnswer tempt = answer;

						indexBtn.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								showPop(optionsLayout, tempt, pq.getTxStyle(),
										pq.getTxType());

								optionsLayout.setVisibility(View.GONE);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Loads the questions again whenever none are held yet, reading pid, eid and filePath from the
	 * extras, and resets SMainActivity.lastClickTime to 0.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		System.out.println("onresume");

		SMainActivity.lastClickTime = 0;

		if (questionsList == null) {

			Bundle bundle = this.getIntent().getExtras();

			if (bundle.containsKey("pid")) {

				pid = bundle.getString("pid");

			}

			if (bundle.containsKey("eid")) {

				eid = bundle.getString("eid");

			}
			getPractices(pid, eid, bundle.getString("filePath"));

		}
	}

	/**
	 * Back and menu keys are consumed, so the hardware back key never leaves this screen; the
	 * action bar button and the notify banner are the ways out.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_MENU) {

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Finishes with a slide-in-from-left, slide-out-to-right transition.
	 */
	private void myfinish() {

		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	public void listOnClic(int Rid, String id) {

	}

	/**
	 * setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set to
	 * its minimum size first.
	 */
	private void reSetLeftDrawable(int rid) {

		Drawable leftDrawable = getResources().getDrawable(rid);

		leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(),
				leftDrawable.getMinimumHeight());

		actionBarleftBtn.setCompoundDrawables(leftDrawable, null, null, null);
	}

	/**
	 * Builds a new popup on each call, sized to the measured width of optionsLayout and placed at
	 * the top-left corner of v on screen. The card list uses ManCardAdapter for type 1 questions
	 * and ManCardAdapter2 otherwise, and both adapters receive the window. Callers hide v right
	 * after this call, and the dismiss listener makes it visible again.
	 */
	private void showPop(final View v, MobileKehouAnswer answers, int txStyle,
			int txType) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.pop_mancard, null);

		window = new PopupWindow(view, optionsLayout.getMeasuredWidth(),
				LayoutParams.WRAP_CONTENT);

		window.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0);
		window.setBackgroundDrawable(dw);
		int[] location = new int[2];

		v.getLocationOnScreen(location);

		window.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1]);

		ListView cardListView = (ListView) view
				.findViewById(R.id.after_homework_pop_window);

		if (txType == 1) {

			ManCardAdapter cardAdapter = new ManCardAdapter(this, answers
					.getAnswerCardList(), txStyle, isSave, window);

			cardListView.setAdapter(cardAdapter);

		} else {

			ManCardAdapter2 cardAdapter = new ManCardAdapter2(this, answers
					.getAnswerCardList(), window);

			cardListView.setAdapter(cardAdapter);
		}

		window.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {

				v.setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * Creates the fragment once, adds it the first time and only shows it afterwards, then hands
	 * it the current question. Does nothing when currentIndex lies outside the list.
	 */
	private void switfragment() {

		if (questionsList != null && questionsList.size() > currentIndex) {

			if (fragment == null)

				fragment = new ExplainFragment();

			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction().setCustomAnimations(
							R.anim.push_left_in, R.anim.push_left_out);

			if (!fragment.isAdded()) {

				transaction.add(R.id.afterhomework_pre_layout, fragment)
						.commit();

			} else {

				transaction.show(fragment).commit();
			}

			fragment.setPq(questionsList.get(currentIndex));
		}

	}

	private void hideFragment() {

		if (fragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction().setCustomAnimations(
							R.anim.out_to_right, R.anim.out_to_right);

			if (fragment.isAdded()) {

				transaction.hide(fragment).commit();
			}

			// Unchecks explainBtn so its state matches the hidden fragment.
			explainBtn.setChecked(false);

		}

	}

	/**
	 * onCreate reads back only eid and index from this bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (imagePath != null) {

			outState.putString("imgpath", imagePath);

		}

		if (status != null) {

			outState.putString("status", status);
		}

		if (eid != null) {

			outState.putString("eid", eid);
		}

		outState.putInt("miss", miss);

		outState.putInt("index", currentIndex);

	};

	@Override
	public void listOnClicObject(int Rid, Object object, boolean isDing) {

		switch (Rid) {

		default:
			return;
		}
	}

	/**
	 * With the explanation open, the call only closes it. Otherwise it moves only when another
	 * question follows; with 5 questions it moves from index 3 but not from index 4.
	 */
	public void next() {

		if (fragment != null && !fragment.isHidden()) {

			hideFragment();

		} else {

			System.out.println("currentIndex:" + currentIndex);

			if (questionsList != null && questionsList.size() > currentIndex + 1) {

				handler.sendEmptyMessage(INT_CHANGE_NEXT);
			}
		}
	}

	/**
	 * Moves back only from an index above 0; the size check also requires at least two questions.
	 */
	public void pre() {

		if (fragment != null && !fragment.isHidden()) {

			hideFragment();

		} else {

			if (questionsList != null && questionsList.size() > 1
					&& currentIndex > 0) {

				handler.sendEmptyMessage(INT_CHANGE_PRE);
			}
		}
	}

	@Override
	public void listOnClicPic(int Rid, String url, MobileKehouAnswer answer) {

	}

	@Override
	public void listOnClicData(int Rid, String uid, String eid) {

	}

	/**
	 * Handler messages still queued after this point return early because isFinishing is true, so
	 * they never reach the views nulled below.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

		System.out.println("ondestroy");

		costTimeText.setOnChronometerTickListener(null);
	
		actionbar = null;
	
		actionBarleftBtn = null;
	
		titleText = null;
	
		searchLayout = null;
	
		rightBtn = null;
	
		if (pdialog != null && pdialog.isShowing()) {
			pdialog.dismiss();
		}

		pdialog = null;
	
		subjectText = null;
	
		group = null;
	
		sureBtn = null;
	
		optionLayout = null;
	
		optionsLayout = null;
	
		indexBtn = null;
	
		dingzIndexBtn = null;
	
		workScrollview = null;

		questionWebView = null;

		correctGroup = null;

		carmeraList = null;

		explainBtn = null;

		cameraBtn = null;

		costTimeText = null;

		dingzNumText = null;

		ratingBar = null;

		kidsTextView = null;

		downloader = null;

		// Frees the canvas bitmap before the reference is dropped.
		if (canvas != null) {

			canvas.recycleBitmap();

			canvas = null;
		}

		if (needCommitAnswer != null) {

			needCommitAnswer.clear();
			needCommitAnswer = null;
		}

		if (nocommitEids != null) {

			nocommitEids.clear();
			nocommitEids = null;
		}

		if (userAnsersList != null) {

			userAnsersList.clear();
			userAnsersList = null;
		}

		if (pictrailPathList != null) {

			pictrailPathList.clear();
			pictrailPathList = null;
		}

		if (answersMap != null) {

			answersMap.clear();
			answersMap = null;
		}
		if (questionsList != null) {

			questionsList.clear();
			questionsList = null;
		}

		finish();

		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);


		System.gc();
	}

	/**
	 * Acts only on VISIBLE views, leaving GONE or INVISIBLE ones untouched; the animation is
	 * created once and reused.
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

	/**
	 * Acts only on GONE views; like hideView, it creates its animation once and reuses it.
	 */
	private void showView(View view) {

		if (view.getVisibility() == View.GONE) {

			if (showTranslate == null) {

				showTranslate = AnimationUtil.getNameShowTranslate();
			}

			view.startAnimation(showTranslate);

			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

	}

	private void getTrail(final String trailUrl, final String correctUrl) {

		handler.sendEmptyMessage(INT_PROGRESS_SHOW);

		// Captured before the async work starts and sent back in arg1 for the comparison in the
		// INT_DRAW_TRAIL case.
		final int request = trailRequest;

		RequestExecutor.doAsync(new Runnable() {

			@Override
			public void run() {

				List<DrawPath> trailPath = null;

				List<DrawPath> correctPath = null;

				// downloader is shared across calls and created on first use.
				if (downloader == null) {

					downloader = new HttpDownloader();
				}

				// Each call fills its own CacheTrail. INT_DRAW_TRAIL stores it in cache and draws it
				// only when no later question change has happened since this call.
				final CacheTrail trail = new CacheTrail();

				boolean isTrail = false;

				// Null or blank URLs are skipped, and a download that returns null leaves that
				// path unset.
				if (trailUrl != null && !trailUrl.trim().equals("")) {

					trailPath = downloader.downfile(trailUrl);

					if (trailPath != null) {

						isTrail = true;

						trail.setTrailPath(trailPath);
					}
				}

				if (correctUrl != null && !correctUrl.trim().equals("")) {

					correctPath = downloader.downfile(correctUrl);

					if (correctPath != null) {

						isTrail = true;

						trail.setCorrectPath(correctPath);

					}
				}

				 // The progress dialog closes whether or not anything was downloaded.
				 handler.sendEmptyMessage(INT_PROGRESS_DISMISS);

				 // With both downloads empty, no draw message is sent, and the canvas stays as
				 // clearScreen left it.
				 if (isTrail) {

					handler.sendMessage(handler.obtainMessage(INT_DRAW_TRAIL,
							request, 0, trail));
				}
			}
		});
	}

}
