/*
 * Runs one student homework assignment on a single screen. It loads the question list for an
 * assignment id from a per-user cache file or from the server, then shows one question at a time
 * with a drawing canvas, option cards, photos and correction history, and finally submits the
 * work. Nearly all state lives in fields that the methods share, chiefly questionsList,
 * currentIndex, isSave, statusFlag and miss, and the newest entry of each question's history list
 * is the one being edited. Slow work such as saving, downloading trails and uploading files is
 * handed to RequestExecutor.doAsync, and every view change it needs comes back through the handler
 * as a message code. Submitting runs as a chain: status check, save, collection of answers,
 * confirmation dialog, file upload, then the answer request.
 */
package com.torlaria.afterclass.activity.student;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.adapter.CameraAdapter;
import com.torlaria.afterclass.adapter.ManCardAdapter;
import com.torlaria.afterclass.adapter.ManCardAdapter2;
import com.torlaria.afterclass.adapter.SDingzIndexAdapter;
import com.torlaria.afterclass.adapter.SUnCommitndexAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.fragment.ExplainFragment;
import com.torlaria.afterclass.inter.ListOnClickListener;
import com.torlaria.afterclass.log.LogDebugger;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.AnswerCard;
import com.torlaria.afterclass.model.CacheTrail;
import com.torlaria.afterclass.model.DrawPath;
import com.torlaria.afterclass.model.MobileAnswers;
import com.torlaria.afterclass.model.MobileKehouAnswer;
import com.torlaria.afterclass.model.NotifyData;
import com.torlaria.afterclass.model.ParentQuestion;
import com.torlaria.afterclass.model.Practice;
import com.torlaria.afterclass.model.UserAnser;
import com.torlaria.afterclass.network.HttpConnecter;
import com.torlaria.afterclass.network.RequestExecutor;
import com.torlaria.afterclass.network.SignUtils;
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
import com.torlaria.afterclass.view.SCanvasScrollView;
import com.torlaria.afterclass.view.SCanvasView;
import com.torlaria.afterclass.view.SOptionLinearLayout;

import java.io.File;
import java.io.IOException;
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
 * The activity is its own listener for clicks, chronometer ticks and list callbacks. It passes
 * itself to CameraAdapter and SDingzIndexAdapter, and listOnClicPic and listOnClicObject act on
 * the photo strip item id and the correction time id.
 */
public class DoHomeWorkActivity extends FragmentActivity implements OnClickListener, OnChronometerTickListener, ListOnClickListener {
    /**
     * Sent as the appKey parameter in every request this activity signs. APP_SECRET is passed only
     * to SignUtils.sign and is not put into any parameter map.
     */
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";

    private RelativeLayout actionbar = null;
    private Button actionBarleftBtn = null;
    private TextView titleText = null;
    private LinearLayout searchLayout = null;
    private Button rightBtn = null;
    private CustomProgressDialog pdialog = null;
    private TextView subjectText = null;
    private Button sureBtn = null;
    private SOptionLinearLayout optionLayout = null;
    private LinearLayout optionsLayout = null;
    private Button indexBtn = null;
    private Button dingzIndexBtn = null;
    private TextView indextView = null;
    private SCanvasScrollView workScrollview = null;
    private SCanvasView canvas = null;
    private MyWebView questionWebView = null;
    private LinearLayout correctGroup = null;
    private HorizontalListView carmeraList = null;
    private CameraAdapter cameraAdapter = null;
    private CheckBox explainBtn = null;
    private ImageButton cameraBtn = null;
    private Chronometer costTimeText = null;
    private PopupWindow dingzWindow = null;
    private TextView userNameText = null;
    private TextView dingzNumText = null;
    private RatingBar ratingBar = null;
    private TextView kidsTextView = null;
    private ImageButton closeBtn = null;
    private ImageButton deleteBtn = null;
    private String title = null;
    /**
     * pid names the assignment and goes with every request. eid names the question to open first
     * and, once questions load, follows the question on screen.
     */
    private String pid = null;
    private String eid = null;
    /**
     * Comes from the launching intent. Values 2 and 4 stop editing of objective answers, and 4
     * also makes the status check treat the assignment as ended.
     */
    private int finish = 0;
    private ExplainFragment fragment = null;
    /**
     * Pending option choices keyed by answer card id. saveAnswer fills it, SaveUserAnswer merges
     * it into the newest history entry, and saveTrailMethod drops it after each save.
     */
    private Map<String, List<String>> answersMap = null;
    private List<UserAnser> userAnsersList = null;
    private List<DrawPath> pictrailPathList = null;
    private List<ParentQuestion> questionsList = null;
    /**
     * Zero-based position of the shown question in questionsList. The index label shows it plus
     * one, so position 0 of 10 reads as 1/10.
     */
    private int currentIndex = 0;
    private int childIndex = 0;
    private String imagePath = null;
    private int temptIndex = 0;
    /**
     * Expiry time from the intent. It is part of the cache file key and, offline, is compared with
     * the stored server time to decide whether the work can still be submitted.
     */
    private long deadline = 0L;
    /**
     * Seconds spent on the current answer. It is loaded from the history entry, raised by one per
     * chronometer tick while editing, and written back as cost time when the trail is saved.
     */
    private int miss = 0;
    /**
     * True while the current answer can be edited. It turns on canvas drawing, the per-second
     * count and photo deletion, and it makes the trail and option answers get saved.
     */
    private boolean isSave = false;
    /**
     * Starts true. It is cleared when the server reports the assignment ended or timed out, or
     * when finish is 4. Offline, the init check recomputes it from the deadline.
     */
    private boolean statusFlag = true;
    /**
     * Set just before the camera opens, so the onResume that follows the camera skips the status
     * check and the reload of the current question. onResume then clears it.
     */
    private boolean isCamera = false;
    /**
     * Last status word from the server with quotes stripped, such as end or timeout.
     * changeQuestion uses it to decide whether the explanation button shows for a locked
     * single-entry answer.
     */
    private String status = null;
    /**
     * Both lists are rebuilt by commitCorrect on each submit: ids of questions left undone, and
     * the newest answers ready to send, which upFile walks.
     */
    private List<String> nocommitEids = null;
    private List<MobileKehouAnswer> needCommitAnswer = null;

    private HttpDownloader downloader = null;
    /**
     * Trail bundle most recently painted on the canvas; only the draw message writes it.
     */
    private CacheTrail cache = null;
    /**
     * Generation counter raised on every question change. Each trail download carries the value it
     * saw, and a result whose value no longer matches is not painted.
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
    private TranslateAnimation showTranslate = null;
    private TranslateAnimation hideTranslate = null;
    /**
     * Message code that hides the notice banner, and request code that ties the camera result back
     * to TakeCamera.
     */
    private final int INT_HIDE_NOTIFY = 1001;
    private final int INT_REQCODE_CAMERA = 101;

    /**
     * Message codes understood by handler. Background work and callbacks send these instead of
     * touching views themselves.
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
    private final int INY_SAVE_CAMERA = 51;
    private final int INY_SAVE_DINGZ = 52;
    private final int INT_DRAW_PICTRAIL = 53;

    /**
     * Restores the saved camera file name, status, elapsed seconds, question id and position
     * first, then builds views, reads the intent and wires listeners. The questions themselves
     * load later, from the status check in onResume. initBundleData runs after the restore and,
     * when the intent carries extras, replaces the restored eid with the one from the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_do_homework_layout);
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imgpath");
            status = savedInstanceState.getString("status");
            miss = savedInstanceState.getInt("miss");
            eid = savedInstanceState.getString("eid");
            currentIndex = savedInstanceState.getInt("index");
        }
        // Teacher mode and the sound preference are copied from stored user data into
        // MyApplication statics on every start.
        MyApplication.isTeacher = APPUtil.getUserDataBoolean(this, "teacherType");
        MyApplication.openVoice = APPUtil.getUserDataBoolean(this, "voice");

        // Stores the usable canvas width, which is screen width minus the activity padding.
        // getPicTrail switches this value to a larger dimension, and the photo viewer puts this
        // one back when it closes.
        APPUtil.setUserIntPreferences(this, "canvaswidth", MyApplication.getInstance().getScreenWidth() - getResources().getDimensionPixelSize(R.dimen.activity_padding));
        ServerUtil.getServerInfo(this);

        // The progress dialog is shown right away and cannot be dismissed by touch or back. Only
        // the progress dismiss message hides it.
        if (pdialog == null) {
            pdialog = new CustomProgressDialog(this);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setCancelable(false);
            pdialog.show();
        }

        // Order matters here. Views must exist before initData fills them, and initBundleData must
        // set title before initData writes it to the title bar.
        initview();
        initBundleData(getIntent().getExtras());
        initData();
        addListener();
    }

    /**
     * Tapping the notice banner hides it and closes the screen. onPause still saves the current
     * trail and the question cache on the way out.
     */
    private void addListener() {
        notifyText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideView(notifyText);
                myfinish();
            }
        });
    }

    /**
     * The canvas and question web view are looked up inside the scroll view, and the action bar
     * widgets inside the included bar layout.
     */
    private void initview() {
        actionbar = (RelativeLayout) findViewById(R.id.afterhomework_do_actionbar);
        rightBtn = (Button) actionbar.findViewById(R.id.action_bar_right_btn);
        actionBarleftBtn = (Button) actionbar.findViewById(R.id.action_bar_left_btn);
        titleText = (TextView) actionbar.findViewById(R.id.action_bar_title_text);
        searchLayout = (LinearLayout) actionbar.findViewById(R.id.action_bar_edit_layout);
        subjectText = (TextView) findViewById(R.id.after_homework_question_type);
        sureBtn = (Button) findViewById(R.id.after_practice_save_button);
        optionLayout = (SOptionLinearLayout) findViewById(R.id.after_practice_question_option_layout);
        optionsLayout = (LinearLayout) findViewById(R.id.after_practice_question_options_layout);
        indexBtn = (Button) findViewById(R.id.after_practice_question_index_btn);
        dingzIndexBtn = (Button) findViewById(R.id.after_practice_time_btn);
        workScrollview = (SCanvasScrollView) findViewById(R.id.after_practice_item_content);
        indextView = (TextView) findViewById(R.id.after_homework_question_index);
        canvas = (SCanvasView) workScrollview.findViewById(R.id.answer_canvas_view);
        questionWebView = (MyWebView) workScrollview.findViewById(R.id.question_web_view);
        correctGroup = (LinearLayout) findViewById(R.id.after_practice_correct_group);
        carmeraList = (HorizontalListView) findViewById(R.id.after_practice_camera_list);
        cameraBtn = (ImageButton) findViewById(R.id.after_homework_pic_btn);
        explainBtn = (CheckBox) findViewById(R.id.after_homework_explain_btn);
        costTimeText = (Chronometer) findViewById(R.id.do_homework_costtime);
        userNameText = (TextView) findViewById(R.id.afterhomework_do_username);
        dingzNumText = (TextView) findViewById(R.id.afterhomework_do_dingzNum);
        ratingBar = (RatingBar) findViewById(R.id.after_homework_question_ratingbar);
        kidsTextView = (TextView) findViewById(R.id.after_homework_question_knowledgs_text);
        notifyText = (TextView) findViewById(R.id.afterhomework_do_notify);
        yesBtn = (Button) findViewById(R.id.after_practice_correct_right);
        errorBtn = (Button) findViewById(R.id.after_practice_correct_error);
    }

    /**
     * The submit button stays hidden here; changeQuestion shows it once it knows the current
     * answer is editable. The canvas is raised above the web view so touches reach it.
     */
    private void initData() {
        titleText.setText(title);
        titleText.setVisibility(View.VISIBLE);
        rightBtn.setVisibility(View.GONE);
        rightBtn.setText("提 交");
        searchLayout.setVisibility(View.GONE);
        actionBarleftBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);
        explainBtn.setOnClickListener(this);
        cameraBtn.setOnClickListener(this);
        canvas.bringToFront();
        reSetLeftDrawable(R.drawable.back_bg);
        actionBarleftBtn.setText("");
        costTimeText.setOnChronometerTickListener(this);
        userNameText.setText(MyApplication.getInstance().getUserData().getUser().getName());
    }

    /**
     * Each button first closes the explanation panel if it is showing, so a tap never acts behind
     * the panel. Utils.isFastClick filters out double taps.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_left_btn:
                if (!Utils.isFastClick()) {
                    if (fragment != null && !fragment.isHidden()) {
                        hideFragment();
                    } else {
                        // Leaving saves the current answer with both the cache write and the
                        // practice-list update enabled; saveTrail then sends the finish message.
                        // With no question loaded, the screen closes at once.
                        if (this != null && !isFinishing()) {
                            if(questionsList!=null&&questionsList.size()>currentIndex){
                                saveTrail(questionsList.get(currentIndex), true,
                                        isSave);
                            }else{
                                myfinish();
                            }
                           
                        }
                    }
                }
                break;
            case R.id.action_bar_right_btn:
                if (!Utils.isFastClick()) {
                    if (fragment != null && !fragment.isHidden()) {
                        hideFragment();
                    } else {
                        // Submitting needs a connection. The status check runs in submit mode and,
                        // if allowed, continues into saving and collecting answers. Offline, the
                        // work stays in the local cache and a toast says so.
                        if (MyApplication.getInstance().checkNetworkConnection()) {// 联网
                            Check(pid, false);
                        } else {
                            MyToastInfo
                                    .ShowToast(
                                            DoHomeWorkActivity.this,
                                            "当前网络异常，无法提交作业，你的答题数据将暂存于设备，请连网后尽快提交");
                        }
                    }
                }
                break;
            case R.id.after_homework_pic_btn:
                if (!Utils.isFastClick()) {
                    if (fragment != null && !fragment.isHidden()) {
                        hideFragment();
                    } else {
                        if (questionsList != null && questionsList.size() > currentIndex) {
                            ParentQuestion pq = questionsList.get(currentIndex);
                            // Photos attach to the newest history entry and are capped at two.
                            // Below that cap, the current trail is saved first without the cache
                            // write, and type 5 then opens the camera. A question with no history
                            // entry does nothing.
                            if (pq != null && pq.getHistoryList() != null && pq.getHistoryList().size() > 0) {
                                final MobileKehouAnswer answers = pq.getHistoryList().get(pq.getHistoryList().size() - 1);
                                if (answers != null) {
                                	if (answers.getPhotos() != null && answers.getPhotos().size() >= 2) {
										MyToastInfo.ShowToast(DoHomeWorkActivity.this, "拍照最多只能拍摄2张");
									} else {
										hideFragment();
										changeSaveFile(questionsList.get(currentIndex), false, isSave, 5);
									}
                                }
                            }
                        }
                    }
                }
                break;
            case R.id.after_homework_explain_btn:
                // The check box mirrors the panel: checking shows the explanation for the current
                // question, and unchecking hides it. hideFragment also unchecks the box when
                // another button closes the panel.
                if (explainBtn.isChecked()) {
                    if (questionsList != null && (fragment == null || fragment.isHidden())) {
                        switfragment();
                    }
                } else {
                    if (questionsList != null && fragment != null && !fragment.isHidden()) {
                        hideFragment();
                    }
                }
                break;
            default:
                break;
        }
    }

    // 日志中不输出会话和签名
    private String paramsForLog(Map<String, String> params) {
        // Copies the map so the request keeps its session id and signature while the logged text
        // shows neither.
        Map<String, String> logParams = new HashMap<String, String>(params);
        logParams.remove("sessionId");
        logParams.remove("sign");
        return logParams.toString();
    }

    /**
     * Requests the question list for pid. On success the raw response is written to the cache file
     * that checkCacheFile reads, so later starts can load offline. Then the questions are
     * numbered, the question matching eid becomes current, and the screen is drawn.
     */
    private void getPractices(final String pid, final String eid) {
        if (MyApplication.getInstance().checkNetworkConnection()) {//联网
            handler.sendEmptyMessage(INT_PROGRESS_SHOW);
            Map<String, String> params = new HashMap<String, String>();
            params.put("appKey", APP_KEY);
            params.put("v", ConfigInfo.apk_version_v);
            params.put("method", ConfigInfo.getPracticeMethod());
            params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
            params.put("pid", pid);
            params.put("cid", MyApplication.getInstance().getCid());
            // The signature is computed over the map before the sign entry is added; adding it
            // first would make it part of its own input. Every request below keeps the same order.
            String sign = SignUtils.sign(params, null, APP_SECRET);
            params.put("sign", sign);
            LogDebugger.info("请求题目的参数param:" + paramsForLog(params));
            // 发送请求获取练习题
            VolleyStringUtil jsonRequest = new VolleyStringUtil(ConfigInfo.SERVER_URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    LogDebugger.info("post response:" + response);
                    if (response != null) {
                        // Cache key: user id, pid, class id and deadline joined as text, hashed,
                        // plus .txt, in the student question folder. checkCacheFile, the offline
                        // branch here and savaQuestionToFile build the same name, so all four
                        // places must change together.
                        String filename = MyApplication.getInstance().getUserData().getUser().getUid() + pid + MyApplication.getInstance().getCid() + deadline;
                        String path = GlobalPar.getStudentQue() + filename.hashCode() + ".txt";
                        FileCache.putStr(path, response.toString());
                        questionsList = JsonUtils.createJsonToListBean(response.toString(), ParentQuestion.class);
                        if (questionsList != null && questionsList.size() > 0) {
                            // Indexes are one-based for display; commitCorrect prints them in its
                            // tip text.
                            for (int i = 0; i < questionsList.size(); i++) {
                                questionsList.get(i).setIndex(i + 1);
                            }
                            // If no question has that id, currentIndex keeps its earlier value,
                            // which may be the one restored from saved state.
                            if (eid != null) {
                                for (int i = 0; i < questionsList.size(); i++) {
                                    if (questionsList.get(i).getId().equals(eid)) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            } else {
                                DoHomeWorkActivity.this.eid = null;
                            }
                            initDataList();
                        } else {
                            MyToastInfo.ShowToast(DoHomeWorkActivity.this, "没有作业");
                        }
                    }
                    // The dialog is dismissed whatever the outcome, including a null response or
                    // an empty list.
                    handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogDebugger.info("onErrorResponse:" + error.getLocalizedMessage());
                    if (error instanceof TimeoutError) {
                        MyToastInfo.ShowToast(DoHomeWorkActivity.this, "连接超时，请重新尝试");
                    }
                    handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
                }
            }, params);
            MyApplication.getInstance().getRequestQueue().add(jsonRequest);
        } else {
            // Offline there is nothing to fetch. Without a cache file, the user is told to
            // download history while online; if the file exists, this branch does nothing more.
            String filename = MyApplication.getInstance().getUserData().getUser().getUid() + pid + MyApplication.getInstance().getCid() + deadline;
            String path = GlobalPar.getStudentQue() + filename.hashCode() + ".txt";
            File file = new File(path);
            if (!file.exists()) {
                MyToastInfo.ShowToast(DoHomeWorkActivity.this, "您目前没有相应的历史作业数据，请连网后在设置中下载全量历史作业数据");
                handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
            }
        }
    }

    /**
     * Asks the server whether the assignment is still open. In init mode, called from onResume, it
     * then loads questions through checkCacheFile. In submit mode it continues into changeSaveFile
     * type 4 only while statusFlag is still true. Offline, only init mode acts, deciding
     * statusFlag from the deadline.
     */
    private void Check(final String pid, final boolean isInitCheck) {
        if (MyApplication.getInstance().checkNetworkConnection()) {//联网
            handler.sendEmptyMessage(INT_PROGRESS_SHOW);
            Map<String, String> params = new HashMap<String, String>();
            params.put("appKey", APP_KEY);
            params.put("v", ConfigInfo.apk_version_v);
            params.put("method", ConfigInfo.CheckStatus());
            params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
            params.put("pid", pid);
            params.put("cid", MyApplication.getInstance().getCid());
            String sign = SignUtils.sign(params, null, APP_SECRET);
            params.put("sign", sign);
            LogDebugger.info("请求题目的参数param:" + paramsForLog(params));
            LogDebugger.info("ConfigInfo.SERVER_URL:" + ConfigInfo.SERVER_URL);
            VolleyStringUtil jsonRequest = new VolleyStringUtil(ConfigInfo.SERVER_URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    LogDebugger.info("post response:" + response);
                    LogDebugger.info("tt");
                    if (response != null) {
                        // The response is a bare JSON string, so quotes are stripped: a quoted end
                        // becomes end. Only end and timeout clear statusFlag; any other word
                        // leaves it as it was. finish 4 overrides the stored status to end.
                        String s = response.replace("\"", "").trim();
                        status = s;
                        if (s.equals("end"))// 终结
                        {
                            statusFlag = false;
                        }
                        if (s.equals("timeout"))// 回收
                        {
                            statusFlag = false;
                        }
                        if (finish == 4)// 过期
                        {
                            statusFlag = false;
                            status = "end";
                        }
                    }
                    // Init mode loads questions only after the flag is settled, because
                    // changeQuestion reads statusFlag to choose between editing and read-only.
                    if (isInitCheck) {
                        checkCacheFile(pid, eid);
                        handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
                    } else {
                        // Submit mode needs a loaded current question. The save runs with the
                        // cache write on and then leads to commitCorrect.
                        if (statusFlag == true && questionsList != null) {
                            if (questionsList != null && questionsList.size() > currentIndex) {

                                changeSaveFile(questionsList.get(currentIndex), true, isSave, 4);
                            } else {
                                MyToastInfo.ShowToast(DoHomeWorkActivity.this, "数据异常，请退出重进");
                                handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
                            }
                        } else {
                            MyToastInfo.ShowToast(DoHomeWorkActivity.this, "作业已终结或者提交时间已截至，不能提交了");
                            handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogDebugger.info("onErrorResponse:" + error.getLocalizedMessage());
                    if (error instanceof TimeoutError) {
                        MyToastInfo.ShowToast(DoHomeWorkActivity.this, "连接超时，请重新尝试");
                    }
                    handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
                }
            }, params);
            MyApplication.getInstance().getRequestQueue().add(jsonRequest);
        } else {
            if (isInitCheck) {
                // Example: a stored server time of 1,700 against a deadline of 1,600 makes
                // statusFlag false and hides the submit button. finish 4 does the same whatever
                // the times.
                statusFlag = true;
                if (MyApplication.getInstance().getUserData().getServerTime() > deadline) {
                    statusFlag = false;
                }
                if (finish == 4)// 过期
                {
                    statusFlag = false;
                }
                checkCacheFile(pid, eid);
                if (statusFlag) {
                    rightBtn.setVisibility(View.VISIBLE);
                    rightBtn.setText("提 交");
                } else {
                    rightBtn.setVisibility(View.GONE);
                }
            }
        }
    }

    protected void initDataList() {
        // Points eid at the current question and writes the label, for example 3/12 with the 3 in
        // bold green. The question is redrawn only when the screen is not returning from the
        // camera.
        if (this != null && !this.isFinishing()) {
            if (questionsList != null) {
                eid = questionsList.get(currentIndex).getId();
                indextView.setText(Html.fromHtml("<font  color='#57BB76'><b>" + (currentIndex + 1) + "</b></font>/" + questionsList.size()));
                if (isCamera == false) {
                    changeQuestion(currentIndex, childIndex);
                }
            }
        }
    }

    private void initBundleData(Bundle bundle) {
        // Reads the launch extras. Without extras the ids become empty strings and finish becomes
        // 0, while deadline keeps its earlier value.
        if (bundle != null) {
            title = bundle.getString("title");
            pid = bundle.getString("pid");
            eid = bundle.getString("eid");
            finish = bundle.getInt("finish");
            deadline = bundle.getLong("deadline");
        } else {
            title = "";
            pid = "";
            eid = "";
            finish = 0;
        }
    }

    /**
     * Redraws the screen for the question at index and chooses its mode. Objective questions edit
     * the newest history entry. For subjective questions it picks an entry from the correction
     * history and decides whether that entry is editable, read-only, or waiting for a correction.
     * The chronometer is stopped first and restarted only when the submit button ends up visible.
     */
    private void changeQuestion(int index, int childIndex) {
        if (this != null && !this.isFinishing()) {
            dingzIndexBtn.setVisibility(View.GONE);
            costTimeText.stop();// 停止走动

            canvas.setRubber(false);
            // Any trail download still running for the previous question now carries an old
            // generation and will not be painted over this one.
            trailRequest++;

            if (questionsList != null && questionsList.size() > index) {
                final ParentQuestion pq = questionsList.get(index);
                System.out.println("历史：" + JsonUtils.objectTostring51(pq.getHistoryList()));
                questionWebView.clearCache(true);
                // The top counter shows the number of correction rounds, meaning entries beyond
                // the first: three history entries show 2, and no list shows 0.
                dingzNumText.setText(("" + (pq.getHistoryList() == null ? 0 : pq.getHistoryList().size() - 1)));// 加载顶栏丁子数量

                canvas.bringToFront();
                canvas.clearScreen();
                carmeraList.setVisibility(View.GONE);
                subjectText.setText(pq.getTx());
                correctGroup.setVisibility(View.GONE);
                ratingBar.setRating(pq.getMobilePropScope().getDifLevel());
                String kidsStr = "";

                kidsTextView.setText(Html.fromHtml("<font color='#57BB76'>" + kidsStr + "</font>"));
                questionWebView.loadHtmlContent2(pq);
                workScrollview.scrollToTop();
                // Objective questions always edit the newest history entry. The options strip, the
                // index button and the photos all use the newest.
                if (pq.getTxType() == 1)// 客选
                {
                    if (pq.getHistoryList() != null && pq.getHistoryList().size() > 0) {
                        final MobileKehouAnswer answer = pq.getHistoryList().get(pq.getHistoryList().size() - 1);
                        if (answer != null) {
                            miss = answer.getCostTime();
                            optionsLayout.setVisibility(View.VISIBLE);
                            optionLayout.setVisibility(View.VISIBLE);
                            correctGroup.setVisibility(View.GONE);
                            optionLayout.setAnswerCards(answer.getAnswerCardList());

                            if (answer.getAnswerCardList() != null && answer.getAnswerCardList().size() > 1) {
                                indexBtn.setVisibility(View.VISIBLE);
                                indexBtn.setText("1/" + answer.getAnswerCardList().size());
                            } else {
                                indexBtn.setVisibility(View.GONE);
                            }
                            sureBtn.setVisibility(View.GONE);
                            setCameraAdater(answer.getPhotos(), answer);
                            // Objective answers are editable only when finish is neither 2 nor 4
                            // and the assignment is still open. isSave then also gates drawing and
                            // the per-second count.
                            if (finish != 2 && finish != 4 && statusFlag == true) {
                                rightBtn.setVisibility(View.VISIBLE);
                                isSave = true;
                            } else {
                                rightBtn.setVisibility(View.GONE);
                                isSave = false;// 重新设置房间不能画画
                            }
                            canvas.setCandraw(isSave);
                            // Starts the options strip at card 0, editable when isSave is true,
                            // laid out by the question style.
                            optionLayout.initLayout(0, isSave, pq.getTxStyle());
                            // The index button lists every card of this entry in a pop-up and
                            // hides the strip until the pop-up closes.
                            indexBtn.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showPop(optionsLayout, answer, pq.getTxStyle(), pq.getTxType());
                                    optionsLayout.setVisibility(View.GONE);
                                }
                            });
                            resetView(pq.getTxType(), isSave);
                            // Loads only the student's own trail; objective questions get no
                            // correction overlay here.
                            getTrail(answer.getAnswerTrail(), null);

                            // A running clock counts on from miss. A stopped clock shows whole
                            // minutes above 60 seconds, so 150 reads as 2 minutes while 60 reads
                            // as 60 seconds.
                            if (rightBtn.getVisibility() == View.VISIBLE) {
                                costTimeText.start();// 开始走动
                            } else {
                                if (miss > 60) {
                                    costTimeText.setText("" + (miss / 60) + "分钟");
                                } else {
                                    costTimeText.setText("" + miss + "秒");
                                }
                            }
                        }
                    }
                } else// 主观
                {
                    // Subjective questions start with every answer control hidden; the branches
                    // below reveal what applies.
                    optionsLayout.setVisibility(View.GONE);
                    carmeraList.setVisibility(View.GONE);
                    sureBtn.setVisibility(View.GONE);
                    dingzIndexBtn.setVisibility(View.GONE);
                    optionLayout.setVisibility(View.GONE);
                    correctGroup.setVisibility(View.GONE);
                    indexBtn.setVisibility(View.GONE);

                    if (pq.getHistoryList() != null && pq.getHistoryList().size() > 0) {

                        final MobileKehouAnswer answer;

                        final int num;
                        // With more than one entry, the question has correction rounds. The loop
                        // stops at the first entry that has no grade or grade 0, provided the
                        // question's own finish is 2, and num becomes that entry's position.
                        // Without a stop, num equals the list size. Example: three entries, finish
                        // 2, entries 0 and 1 graded, entry 2 not: num is 2 and, while statusFlag
                        // holds, a correction is due.
                        if (pq.getHistoryList().size() > 1)// 有丁子
                        {
                            boolean isNeedDing = false;
                            int dingNum = 0;
                            for (int i = 0; i < pq.getHistoryList().size(); i++) {
                                if ((pq.getFinish() == 2) && (pq.getHistoryList().get(i).getCorrect() == null || pq.getHistoryList().get(i).getCorrect().getResultInt() == 0)) {
                                    dingNum = i;
                                    if (statusFlag) {
                                        isNeedDing = true;
                                    }
                                    break;
                                } else {
                                    dingNum++;
                                }
                            }
                            num = dingNum;
                            // The history button appears only when num is above 1.
                            if (num > 1) {
                                dingzIndexBtn.setVisibility(View.VISIBLE);
                            } else {
                                dingzIndexBtn.setVisibility(View.GONE);
                            }
                            // Entries are read-only at first; the correction button below is the
                            // way into editing.
                            isSave = false;
                            rightBtn.setVisibility(View.GONE);
                            // When a correction is due, the second-newest entry, the graded
                            // attempt, is shown while the newest entry waits to be edited. The
                            // correction button shows only while statusFlag holds.
                            if (isNeedDing)// 订正
                            {
                                answer = pq.getHistoryList().get(pq.getHistoryList().size() - 2);
                                if (statusFlag == true) {
                                    sureBtn.setVisibility(View.VISIBLE);
                                    sureBtn.setText("订正");

                                    explainBtn.setVisibility(View.GONE);
                                } else {
                                    sureBtn.setVisibility(View.GONE);
                                    explainBtn.setVisibility(View.GONE);
                                }
                                miss = answer.getCostTime();
                                cameraBtn.setVisibility(View.GONE);
                            } else// 没有订正
                            {
                                // Without a pending correction, the newest entry is shown
                                // read-only with the explanation available.
                                answer = pq.getHistoryList().get(pq.getHistoryList().size() - 1);

                                sureBtn.setVisibility(View.GONE);
                                cameraBtn.setVisibility(View.GONE);
                                explainBtn.setVisibility(View.VISIBLE);

                                miss = answer.getCostTime();
                            }
                        } else// 没有丁子
                        {
                            // A single entry is editable while the assignment is open and the
                            // entry has no nonzero grade. Once graded, or once the assignment
                            // closes, it is read-only.
                            answer = pq.getHistoryList().get(0);
                            num = 0;
                            dingzIndexBtn.setVisibility(View.GONE);
                            sureBtn.setVisibility(View.GONE);
                            miss = answer.getCostTime();
                            if (statusFlag == true) {
                                if (answer.getCorrect() != null && answer.getCorrect().getResultInt() != 0) {
                                    isSave = false;
                                    rightBtn.setVisibility(View.GONE);
                                    cameraBtn.setVisibility(View.GONE);
                                    explainBtn.setVisibility(View.VISIBLE);
                                } else {
                                    isSave = true;
                                    rightBtn.setVisibility(View.VISIBLE);
                                    cameraBtn.setVisibility(View.VISIBLE);
                                    explainBtn.setVisibility(View.GONE);
                                }
                            } else {
                                isSave = false;
                                rightBtn.setVisibility(View.GONE);
                                cameraBtn.setVisibility(View.GONE);
                                // For a closed assignment, end shows the explanation and timeout
                                // hides it. With no status word, finish 4 decides.
                                if (status != null) {
                                    if (status.equals("end"))// 终结
                                    {
                                        explainBtn.setVisibility(View.VISIBLE);
                                    } else if (status.equals("timeout"))// 回收
                                    {
                                        explainBtn.setVisibility(View.GONE);
                                    }
                                } else {
                                    if (finish == 4)// 过期
                                    {
                                        explainBtn.setVisibility(View.VISIBLE);
                                    } else {
                                        explainBtn.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                        canvas.setCandraw(isSave);
                        if (answer != null) {
                            // The history button is labelled with the deadline of the entry being
                            // shown.
                            dingzIndexBtn.setText(FormatUtil.longToShortStr2(answer.getDeadline()));
                            // Graded entries with answer cards show the grade controls for card 0
                            // and paint the correction trail over the answer.
                            if (answer.getCorrect() != null) {
                                if (answer.getAnswerCardList() != null && answer.getAnswerCardList().size() > 0) {
                                    optionsLayout.setVisibility(View.VISIBLE);
                                    correctGroup.setVisibility(View.VISIBLE);
                                    if (answer.getAnswerCardList().size() > 1) {
                                        indexBtn.setVisibility(View.VISIBLE);
                                        indexBtn.setText("1/" + answer.getAnswerCardList().size());
                                    }
                                    AnswerCard card = answer.getAnswerCardList().get(0);
                                    changeCorrectStatus(card.getResultInt());
                                    getTrail(answer.getAnswerTrail(), answer.getCorrect().getCorrectTrail());
                                }
                            } else {
                                getTrail(answer.getAnswerTrail(), null);
                            }

                            // The handlers below capture this entry and num, so they act on what
                            // this call chose even after the fields change.
                            final List<String> picList = answer.getPhotos();
                            setCameraAdater(picList, answer);
                            final MobileKehouAnswer tempt = answer;
                            indexBtn.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showPop(optionsLayout, tempt, pq.getTxStyle(), pq.getTxType());
                                    optionsLayout.setVisibility(View.GONE);
                                }
                            });
                            // While editing, the current work is saved first, and the save message
                            // then opens the history. When read-only, the history list opens at
                            // once if there are several rounds.
                            dingzIndexBtn.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // 显示订正弹窗或者保存当前正在作答的内容

                                    if (isSave) {
                                        if (questionsList != null && questionsList.size() > currentIndex) {
                                            SaveDingFile(questionsList.get(currentIndex), false, isSave, num);
                                        }
                                    } else {
                                        if (num > 1) {
                                            cameraBtn.setVisibility(View.GONE);
                                            rightBtn.setVisibility(View.GONE);
                                            showDingzPop(dingzIndexBtn, pq.getHistoryList(), num);
                                            dingzIndexBtn.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            });
                            if (rightBtn.getVisibility() == View.VISIBLE) {
                                costTimeText.start();// 开始走动
                            } else {
                                if (miss > 60) {
                                    costTimeText.setText("" + (miss / 60) + "分钟");
                                } else {
                                    costTimeText.setText("" + miss + "秒");
                                }
                            }
                            // Switches to editing the newest entry. The canvas is cleared and
                            // enabled, the newest trail loads without the correction overlay, its
                            // photos are shown, and its stored seconds resume on the clock. With
                            // num 1, the history button comes back so the earlier attempt can
                            // still be viewed.
                            sureBtn.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    isSave = true;
                                    canvas.clearScreen();
                                    cameraBtn.setVisibility(View.VISIBLE);
                                    rightBtn.setVisibility(View.VISIBLE);
                                    canvas.setCandraw(isSave);// 重新设置房间能画画
                                    DoHomeWorkActivity.this.sureBtn.setVisibility(View.GONE);

                                    DoHomeWorkActivity.this.optionsLayout.setVisibility(View.GONE);
                                    if (num == 1) {
                                        dingzIndexBtn.setVisibility(View.VISIBLE);
                                    }
                                    // 计时器开启
                                    miss = (pq.getHistoryList().get(pq.getHistoryList().size() - 1).getCostTime());
                                    costTimeText.start();// 开始走动
                                    // 底框去掉批改文件
                                    getTrail((pq.getHistoryList().get(pq.getHistoryList().size() - 1).getAnswerTrail()), null);
                                    setCameraAdater(pq.getHistoryList().get(pq.getHistoryList().size() - 1).getPhotos(),
                                            pq.getHistoryList().get(pq.getHistoryList().size() - 1));
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs after onCreate and after each return to the screen. It refreshes the index label, runs
     * the init status check unless the camera just closed, records the display density in
     * MyApplication, and restarts the notice polling that onPause stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("onresume");
        SMainActivity.lastClickTime = 0L;
        if (questionsList != null && questionsList.size() > currentIndex) {
            eid = questionsList.get(currentIndex).getId();
            indextView.setText(Html.fromHtml("<font  color='#57BB76'><b>" + (currentIndex + 1) + "</b></font>/" + questionsList.size()));
        }
        if (isCamera == false) {
            Check(pid, true);
        }
        isCamera = false;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        MyApplication.density = dm.density;
        startTimerTask();
    }

    /**
     * Back and menu keys are consumed and do nothing, so they cannot close the screen without the
     * save that the action bar back button performs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Closes the screen with the in-from-left and out-to-right animation pair.
     */
    private void myfinish() {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public void onChronometerTick(Chronometer chronometer) {
        if (isSave) {
            miss++;
            costTimeText.setText(setTime(miss));
        }
    }

    /**
     * Sends the collected answers, with uploaded file names already filled in, as one JSON field.
     * A true reply closes the screen through the finish message. A false reply only dismisses the
     * dialog, and errors show a timeout or failure toast.
     */
    private void uploadAnswer(List<UserAnser> answers)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appKey", APP_KEY);
        params.put("v", ConfigInfo.apk_version_v);
        params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
        params.put("method", ConfigInfo.getCommitMethod());
        params.put("pid", pid);
        params.put("cid", MyApplication.getInstance().getCid());
        params.put("answers", JsonUtils.objectTostring4(answers));
        String sign = SignUtils.sign(params, null, APP_SECRET);
        params.put("sign", sign);
        VolleyBooleanUtil jsonRequest = new VolleyBooleanUtil(ConfigInfo.SERVER_URL, new Response.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                LogDebugger.info("post response:" + response);
                if (response) {
                    MyToastInfo.ShowToast(DoHomeWorkActivity.this, "作业已成功提交!");
                    handler.sendEmptyMessage(INT_PROGRESS_FINISH);
                } else {
                    handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogDebugger.info("onErrorResponse:" + error.getLocalizedMessage());
                if (error instanceof TimeoutError) {
                    MyToastInfo.ShowToast(DoHomeWorkActivity.this, "连接超时，请重新尝试!");
                } else {
                    MyToastInfo.ShowToast(DoHomeWorkActivity.this, "提交失败!");
                }
                handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
            }
        }, params);
        MyApplication.getInstance().getRequestQueue().add(jsonRequest);
    }

    /**
     * Uploads each ready answer's files, then builds the list for uploadAnswer. The local trail
     * file and any local photos of an answer go up in one multipart post, and the reply gives
     * server names for the trail and for each photo in order. Any network error, empty reply,
     * failure word or parse error stops the whole submission, so uploadAnswer is not reached with
     * a partial list.
     */
    private void upFile() {
        handler.sendEmptyMessage(INT_PROGRESS_SHOW);
        userAnsersList = new ArrayList<UserAnser>();
        String s = null;
        for (MobileKehouAnswer answer : needCommitAnswer) {
            if (answer != null) {
                UserAnser userAnser = new UserAnser();
                File trailFile = null;
                ArrayList<File> picattachments = new ArrayList<File>();
                // The trail is attached only if its file still exists in the student trail folder.
                if (answer.getAnswerTrail() != null && !answer.getAnswerTrail().trim().equals("")) {
                    String path = GlobalPar.getStudentTrail() + answer.getAnswerTrail();
                    File file = new File(path);
                    if (file.exists()) {

                        trailFile = file;
                    }
                }
                if (answer.getPhotos() != null && answer.getPhotos().size() > 0) {
                    for (String pic : answer.getPhotos()) {
                        // Photo names that contain a hyphen are left out of the upload, as are
                        // files missing from disk.
                        if (pic != null && !pic.trim().equals("") && !pic.trim().contains("-")) {
                            pic = GlobalPar.getStudentPic() + pic;
                            File f = new File(pic);
                            if (f.exists()) {
                                picattachments.add(f);
                            }
                        }
                    }
                }
                // Answers with neither a trail nor a local photo skip the post and send only their
                // choices and time.
                if (trailFile != null || picattachments.size() > 0) {
                    ArrayList<NameValuePair> formparams = new ArrayList<NameValuePair>();
                    formparams.add(new BasicNameValuePair("sessionId", MyApplication.getInstance().getUserData().getSessionId()));
                    // When the configured upload address is empty, it falls back to the value
                    // stored under upload in user data.
                    if (ConfigInfo.UPLOAD_ANSWER == null || ConfigInfo.UPLOAD_ANSWER.trim().equals("")) {
                        ConfigInfo.UPLOAD_ANSWER = APPUtil.getUserDataStr(this, "upload");
                    }
                    boolean isSubmmit = true;
                    try {
                        s = HttpConnecter.post(ConfigInfo.UPLOAD_ANSWER, formparams, trailFile, picattachments, false);
                    } catch (IOException e) {
                        handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
                        return;
                    }

                    if (!isSubmmit || s == null || s.trim().equals("") || s.trim().contains("failure")) {
                        MyToastInfo.ShowToast(DoHomeWorkActivity.this, "文件上传失败，请重试");
                        handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
                        return;
                    } else {
                        try {
                            JSONObject json = new JSONObject(s);
                            String trail = JsonUtils.getStringValue(json, "trail");
                            if (trail != null && !trail.trim().equals("")) {
                                userAnser.setTrail(trail);
                            }
                            if (picattachments != null && picattachments.size() > 0) {
                                int len = picattachments.size();
                                List<String> list = new ArrayList<String>();
                                // Photo results come back under pic0, pic1 and so on, in
                                // attachment order. With two photos both keys are read, and empty
                                // values are dropped.
                                for (int i = 0; i < len; i++) {
                                    String key = "pic" + i;
                                    String value = JsonUtils.getStringValue(json, key);
                                    if (value != null && !value.trim().equals("")) {
                                        list.add(value);
                                    }
                                }
                                if (list != null && list.size() > 0) {
                                    userAnser.setPhotos(list);
                                }
                            }
                        } catch (Exception e) {
                            MyToastInfo.ShowToast(DoHomeWorkActivity.this, "文件上传后解析异常，请重试");
                            handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
                            return;
                        }
                    }
                }
                userAnser.setCostTime(answer.getCostTime());
                List<AnswerCard> cards = answer.getAnswerCardList();
                List<MobileAnswers> allAnswers = new ArrayList<MobileAnswers>();
                // Each card becomes an entry carrying its id. The choice list is copied only for
                // cards that have options and a non-empty answer, so drawing-only cards go up with
                // the id alone.
                for (AnswerCard card : cards) {
                    MobileAnswers answers = new MobileAnswers();
                    answers.setAid(card.getAid());
                    if (card.getOptions() != null && card.getOptions().size() > 0) {
                        if (card.getAnswerList() != null && card.getAnswerList().size() > 0) {
                            answers.setAnswerList(card.getAnswerList());
                        }
                    }
                    allAnswers.add(answers);
                }
                userAnser.setMobileAnswers(allAnswers);
                userAnser.setEid(answer.getEid());
                userAnsersList.add(userAnser);
            }
        }
        // With nothing collected, the dialog is just dismissed.
        if (userAnsersList != null && userAnsersList.size() > 0) {
            uploadAnswer(userAnsersList);
        } else {
            handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
        }
    }

    /**
     * Shows the confirmation with the tip text and, when questions are undone, a grid of their
     * positions. Confirming starts upFile through RequestExecutor.doAsync, and only when at least
     * one answer is ready; cancel just closes the dialog.
     */
    private void showAlertCommitDialog(String tips) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_commit);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        TextView contentText = (TextView) dialog.findViewById(R.id.dialog_question_commit_content);
        Button commitBtn = (Button) dialog.findViewById(R.id.dialog_question_commit_btn);
        Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_question_cancel_btn);
        contentText.setText(tips);
        GridView unCommitListView = (GridView) dialog.findViewById(R.id.no_commit_question_index_grid);
        TextView tipText = (TextView) dialog.findViewById(R.id.no_commit_question_index);

        if (nocommitEids != null && nocommitEids.size() > 0) {
            tipText.setVisibility(View.VISIBLE);
            unCommitListView.setVisibility(View.VISIBLE);
            SUnCommitndexAdapter uncommitAdapter = new SUnCommitndexAdapter(this, nocommitEids, questionsList);
            unCommitListView.setAdapter(uncommitAdapter);
        } else {
            tipText.setVisibility(View.INVISIBLE);
            unCommitListView.setVisibility(View.GONE);
        }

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
                if (needCommitAnswer != null && needCommitAnswer.size() > 0) {
                    RequestExecutor.doAsync(new Runnable() {
                        @Override
                        public void run() {
                            upFile();
                        }
                    });
                }
            }
        });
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

    private void reSetLeftDrawable(int rid) {
        // setCompoundDrawables draws nothing without bounds, so the drawable's own size is set
        // first.
        Drawable leftDrawable = this.getResources().getDrawable(rid);
        leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
        actionBarleftBtn.setCompoundDrawables(leftDrawable, null, null, null);
    }

    /**
     * Lists every answer card of one entry in a pop-up at v's screen position, as wide as the
     * options strip. Objective questions use ManCardAdapter with the style and edit flag; other
     * types use ManCardAdapter2. Closing the pop-up shows v again and, for an editable objective
     * answer, saves the choices and rebuilds the strip at card 0.
     */
    private void showPop(final View v, final MobileKehouAnswer answers, final int txStyle, final int txType) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.pop_mancard, null);
        final PopupWindow window = new PopupWindow(view, optionsLayout.getMeasuredWidth(), LayoutParams.WRAP_CONTENT);
        window.setFocusable(true);// 加上这个popupwindow中的ListView才可以接收点击事件
        ColorDrawable dw = new ColorDrawable(0x000000);
        window.setBackgroundDrawable(dw);// 要为popWindow设置一个背景才有效
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        window.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1]);
        ListView cardListView = (ListView) view.findViewById(R.id.after_homework_pop_window);
        if (txType == 1) {
            ManCardAdapter cardAdapter = new ManCardAdapter(this, answers.getAnswerCardList(), txStyle, isSave, window);
            cardListView.setAdapter(cardAdapter);
        } else {
            ManCardAdapter2 cardAdapter = new ManCardAdapter2(this, answers.getAnswerCardList(), window);
            cardListView.setAdapter(cardAdapter);
        }

        window.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                v.setVisibility(View.VISIBLE);
                if (isSave && txType == 1 && answers != null) {
                    SaveUserAnswer();
                    optionLayout.setVisibility(View.VISIBLE);
                    optionLayout.setAnswerCards(answers.getAnswerCardList());
                    optionLayout.initLayout(0, statusFlag, txStyle);
                }
            }
        });
    }

    /**
     * Shows the explanation for the current question. The fragment is created once and added on
     * first use; later calls show the same instance, and its question is replaced each time.
     */
    private void switfragment() {
        if (questionsList != null && questionsList.size() > currentIndex) {
            if (fragment == null) {
                fragment = new ExplainFragment();
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.push_left_in,
                    R.anim.push_left_out);
            if (!fragment.isAdded()) { // 先判断是否被add过
                // add is used only the first time; after that show reveals the hidden instance,
                // since the fragment is already attached to the layout.
                transaction.add(R.id.afterhomework_do_layout, fragment).commit();
            } else {
                transaction.show(fragment).commit();
            }
            fragment.setPq(questionsList.get(currentIndex));
        }

    }

    // 隐藏掉fragment
    private void hideFragment() {
        // Hides but never removes the fragment, so the next show reuses it. The check box is
        // unchecked even when the fragment was never added.
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.out_to_right,
                    R.anim.out_to_right);
            if (fragment.isAdded()) { // 先判断是否被add过
                transaction.hide(fragment).commit(); // 隐藏当前的fragment
            }
            explainBtn.setChecked(false);
        }
    }

    /**
     * Merges answersMap into the newest entry of the current question and decides whether it still
     * needs sending. Offline, a card counts as unchanged when its old and new choices hold the
     * same items, and needCommit is 0 only if every card is unchanged. Example: two cards with old
     * choices A and B against new A and C give one match out of two, so needCommit becomes 1.
     * Online, needCommit is always 0. Nothing happens while answersMap is null.
     */
    private void SaveUserAnswer() {
        if (answersMap != null) {
            final ParentQuestion pq = questionsList.get(currentIndex);
            if (pq.getHistoryList() != null && pq.getHistoryList().size() > 0) {
                final MobileKehouAnswer answer = pq.getHistoryList().get(pq.getHistoryList().size() - 1);
                if (answer != null) {
                    List<Boolean> isCommitList = new ArrayList<Boolean>();
                    for (AnswerCard card : answer.getAnswerCardList()) {
                        if (answersMap.containsKey(card.getAid())) {
                            // A card whose stored choices are empty is never counted as unchanged.
                            // Equal sizes plus containment both ways compare the lists as sets, so
                            // A,B and B,A match.
                            if (card.getAnswerList() != null && card.getAnswerList().size() > 0 && answersMap.get(card.getAid()).size() > 0 && !MyApplication.getInstance().checkNetworkConnection()) {
                                if (card.getAnswerList().size() == answersMap.get(card.getAid()).size() && card.getAnswerList().containsAll(answersMap.get(card.getAid())) && answersMap.get(card.getAid()).containsAll(card.getAnswerList())) {
                                    isCommitList.add(true);
                                }
                            }
                            // The new choices replace the card's list whether or not they matched,
                            // so the newest entry always holds what the student picked last.
                            card.setAnswerList(answersMap.get(card.getAid()));
                        }
                    }
                    if (!MyApplication.getInstance().checkNetworkConnection()) {

                        if (isCommitList.size() == answer.getAnswerCardList().size() && isCommitList.size() > 0) {
                            pq.setNeedCommit(0);
                        } else {
                            pq.setNeedCommit(1);
                        }
                    } else {
                        pq.setNeedCommit(0);
                    }
                }
            }
            handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
        }
    }

    /**
     * Records the choices for one card id and ignores null ids or lists. The merge runs at once
     * only while the options strip is on screen; otherwise the list pop-up does it when it closes.
     */
    public void saveAnswer(String aid, List<String> answers) {
        if (answersMap == null) {
            answersMap = new HashMap<String, List<String>>();
        }
        if (aid != null && answers != null) {
            answersMap.put(aid, answers);
        }
        if (optionsLayout.getVisibility() == View.VISIBLE) {
            SaveUserAnswer();
        }
    }

    // 拍照方法
    private void TakeCamera() {
        // Opens the system camera, writing a JPEG named by the current time into the student photo
        // folder and creating the folder if needed. imagePath keeps only the name, so
        // onActivityResult and saved state can find the file.
        imagePath = null;
        Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
        imagePath = CreateImgFileName();
        File dirFile = new File(GlobalPar.getStudentPic());
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        String camerPath = GlobalPar.getStudentPic() + imagePath;
        getImageByCamera.putExtra("output", Uri.fromFile(new File(camerPath)));
        getImageByCamera.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        getImageByCamera.putExtra("noFaceDetection", false);
        startActivityForResult(getImageByCamera, INT_REQCODE_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == INT_REQCODE_CAMERA && imagePath != null && questionsList != null && questionsList.size() > currentIndex) {
                    String camerPath = GlobalPar.getStudentPic() + imagePath;
                    BitmapUtil.saveBefore(camerPath);
                    ParentQuestion pq = questionsList.get(currentIndex);
                    if (pq.getHistoryList() != null && pq.getHistoryList().size() > 0) {
                        MobileKehouAnswer answers = pq.getHistoryList().get(pq.getHistoryList().size() - 1);
                        // An entry without a photo list gets an empty one first so the new name
                        // has somewhere to go.
                        if (answers.getPhotos() == null) {
                            List<String> pics = new ArrayList<String>();
                            answers.setPhotos(pics);
                        }
                        if (answers.getPhotos() != null) {
                            answers.getPhotos().add(imagePath);
                        }
                        setCameraAdater(answers.getPhotos(), answers);
                        if (!MyApplication.getInstance().checkNetworkConnection()) {
                            pq.setNeedUploadPic(1);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    private String CreateImgFileName() {
        // The name is the current time in milliseconds plus .jpg; only the name is returned, never
        // the folder.
        return System.currentTimeMillis() + ".jpg";
    }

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
    }

    /**
     * One adapter is kept for the screen and refilled with each entry's photos. A null or empty
     * list hides the strip.
     */
    private void setCameraAdater(List<String> picList, MobileKehouAnswer answer) {
        if (picList != null && picList.size() > 0) {
            carmeraList.setVisibility(View.VISIBLE);
            if (cameraAdapter == null) {
                cameraAdapter = new CameraAdapter(this, picList, this, answer);
                carmeraList.setAdapter(cameraAdapter);
            } else {
                cameraAdapter.changeData(picList, answer);
            }
        } else {
            carmeraList.setVisibility(View.GONE);
        }
    }

    /**
     * Full-screen viewer for one photo, loaded from the student photo folder or, when it is
     * missing locally, from the network. Correction paths that getPicTrail downloaded are drawn
     * over it read-only. Tapping the image toggles close and delete; delete shows only while
     * editing.
     */
    private void showCameraPop(final String path) {
        final View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pop_camer, null);
        if (cameraWindow == null) {
            cameraWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        cameraWindow.setFocusable(true);// 加上这个popupwindow中的ListView才可以接收点击事件
        ColorDrawable dw = new ColorDrawable(0x000000);
        cameraWindow.setBackgroundDrawable(dw);// 要为popWindow设置一个背景才有效
        cameraWindow.showAtLocation((View) findViewById(R.id.do_homework_main_layout), Gravity.CENTER, 0, 0);
        CameraCanvasView canvasView = (CameraCanvasView) view.findViewById(R.id.s_camera_canvas_view);
        ImageView iv = (ImageView) view.findViewById(R.id.afterhomework_camera_pop_item);
        closeBtn = (ImageButton) view.findViewById(R.id.afterhomework_camera_pop_close);
        deleteBtn = (ImageButton) view.findViewById(R.id.afterhomework_camera_pop_delete);
        closeBtn.setVisibility(View.GONE);
        deleteBtn.setVisibility(View.GONE);
        String imgurl = GlobalPar.getStudentPic() + path;
        File f = new File(imgurl);
        // A local file is decoded at sample size 1; a failed decode leaves the image empty instead
        // of falling back to the network.
        if (f.exists()) {
            Bitmap bp = BitmapUtil.getSDCardBitmap(imgurl, 1);
            if (bp != null) {
                iv.setImageBitmap(bp);
            }
        } else {
            BitmapUtil.readAnswerBitmapFromNetwork(this, path, iv);
        }
        if (pictrailPathList != null && pictrailPathList.size() > 0) {
            canvasView.setVisibility(View.VISIBLE);
            canvasView.setCorrectTrail(pictrailPathList);
        }
        canvasView.setCandraw(false);
        iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeBtn.getVisibility() == View.VISIBLE) {
                    closeBtn.setVisibility(View.GONE);
                    deleteBtn.setVisibility(View.GONE);
                } else {
                    closeBtn.setVisibility(View.VISIBLE);
                    if (isSave) {
                        deleteBtn.setVisibility(View.VISIBLE);
                    } else {
                        deleteBtn.setVisibility(View.GONE);
                    }
                }
            }
        });
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraWindow.dismiss();
            }
        });
        deleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraWindow.dismiss();
                handler.sendEmptyMessage(INT_PROGRESS_SHOW);
                // Delete works on the newest entry of the current question: it removes the name
                // from its photos, deletes the file and refreshes the strip.
                ParentQuestion pq = questionsList.get(currentIndex);
                if (pq.getHistoryList() != null && pq.getHistoryList().size() > 0) {
                    MobileKehouAnswer answer = pq.getHistoryList().get(pq.getHistoryList().size() - 1);
                    if (answer.getPhotos() != null) {
                        answer.getPhotos().remove(path);
                        BitmapUtil.deleteBitmap(path);
                        setCameraAdater(answer.getPhotos(), answer);
                    }
                }
                handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
            }
        });
        cameraWindow.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                // Puts back the screen-based canvas width that getPicTrail replaced, and forgets
                // the window so the next viewer builds a new one.
                APPUtil.setUserIntPreferences(DoHomeWorkActivity.this, "canvaswidth", MyApplication.getInstance().getScreenWidth()
                        - getResources().getDimensionPixelSize(R.dimen.activity_padding));
                System.out.println("popWindow消失");
                cameraWindow = null;
            }
        });
    }

    /**
     * Loads questions from the cache file when it exists, keeping any list already in memory;
     * otherwise it fetches them from the server if none are loaded. Numbering, selection by eid
     * and drawing follow the same steps as in getPractices.
     */
    private void checkCacheFile(String pid, String eid) {
        String filename = MyApplication.getInstance().getUserData().getUser().getUid() + pid + MyApplication.getInstance().getCid() + deadline;
        String path = GlobalPar.getStudentQue() + filename.hashCode() + ".txt";
        File file = new File(path);
        if (file.exists()) {
            if (questionsList == null) {
                String content = FileCache.getFile(path);
                if (content != null && !content.trim().equals("")) {
                    // A blank file leaves questionsList null, which leads to the no-homework toast
                    // below.
                    questionsList = JsonUtils.createJsonToListBean(content, ParentQuestion.class);
                }
            }
            if (questionsList != null && questionsList.size() > 0) {
                for (int i = 0; i < questionsList.size(); i++) {
                    questionsList.get(i).setIndex(i + 1);
                }
                if (eid != null) {
                    for (int i = 0; i < questionsList.size(); i++) {
                        if (questionsList.get(i).getId().equals(eid)) {
                            currentIndex = i;
                            break;
                        }
                    }
                }
                initDataList();
            } else {
                MyToastInfo.ShowToast(DoHomeWorkActivity.this, "没有作业");
            }
        } else {
            if (questionsList == null) {
                getPractices(pid, eid);
            }
        }
    }

    /**
     * Lists the history entries of the current question in a pop-up over v, passing num to
     * SDingzIndexAdapter. The window and the adapter are both kept and reused, so the first call
     * fixes the width.
     */
    private void showDingzPop(View v, List<MobileKehouAnswer> historyList, int num) {
        final View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pop_mancard, null);
        if (dingzWindow == null) {
            dingzWindow = new PopupWindow(view, v.getMeasuredWidth(), LayoutParams.WRAP_CONTENT);
        }
        dingzWindow.setFocusable(true);// 加上这个popupwindow中的ListView才可以接收点击事件
        ColorDrawable dw = new ColorDrawable(0x000000);
        dingzWindow.setBackgroundDrawable(dw);// 要为popWindow设置一个背景才有效
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        dingzWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1]);
        ListView cardListView = (ListView) view.findViewById(R.id.after_homework_pop_window);
        if (dingAdapter == null) {
            dingAdapter = new SDingzIndexAdapter(this, historyList, num, this);
        } else {
            dingAdapter.changeData(historyList, num);
        }
        cardListView.setAdapter(dingAdapter);
        dingzWindow.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                // Closing the list brings back the history button, which callers hide while the
                // list is open.
                dingzIndexBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Editing shows the camera and hides the explanation; read-only does the reverse.
     */
    private void resetView(int type, boolean isShow) {
        System.out.println("statusFlag-->" + statusFlag);

        if (isShow) {
            explainBtn.setVisibility(View.GONE);
            cameraBtn.setVisibility(View.VISIBLE);

        } else {
            cameraBtn.setVisibility(View.GONE);
            explainBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void listOnClicObject(int Rid, Object object, boolean isDing) {
        switch (Rid) {
            case R.id.after_dingz_time_btn:
                handler.sendEmptyMessage(INT_PROGRESS_SHOW);
                canvas.clearScreen();
                isSave = false;
                MobileKehouAnswer answer = (MobileKehouAnswer) object;
                changeHistory(answer);
                if (dingzWindow != null && dingzWindow.isShowing()) {
                    dingzWindow.dismiss();
                }
                dingzIndexBtn.setVisibility(View.VISIBLE);
                if (answer != null) {
                    dingzIndexBtn.setText(FormatUtil.longToShortStr2(answer.getDeadline()));
                }
                rightBtn.setVisibility(View.GONE);

                miss = answer.getCostTime();
                if (miss > 60) {
                    costTimeText.setText("" + (miss / 60) + "分钟");
                } else {
                    costTimeText.setText("" + miss + "秒");
                }
                costTimeText.stop();
                if (isDing && !isSave && statusFlag) {
                    sureBtn.setVisibility(View.VISIBLE);
                } else {
                    sureBtn.setVisibility(View.GONE);
                }
                handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
                break;
            default:
                break;
        }
    }

    /**
     * Displays one history entry without editing: its trail, plus the correction trail and card
     * 0's grade when graded, and its photos. The index button opens its cards with style 0 and
     * type 2, so ManCardAdapter2 is used.
     */
    private void changeHistory(final MobileKehouAnswer answer) {
        if (answer != null) {
            indexBtn.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.GONE);
            correctGroup.setVisibility(View.GONE);
            optionLayout.setVisibility(View.GONE);
            if (answer.getCorrect() != null) {
                getTrail(answer.getAnswerTrail(), answer.getCorrect().getCorrectTrail());
                canvas.setCandraw(false);
                if (answer.getAnswerCardList() != null && answer.getAnswerCardList().size() > 0) {
                    optionsLayout.setVisibility(View.VISIBLE);
                    correctGroup.setVisibility(View.VISIBLE);
                    if (answer.getAnswerCardList().size() > 1) {
                        indexBtn.setVisibility(View.VISIBLE);
                        indexBtn.setText("1/" + answer.getAnswerCardList().size());
                    }
                    AnswerCard card = answer.getAnswerCardList().get(0);
                    changeCorrectStatus(card.getResultInt());
                }
            } else {
                getTrail(answer.getAnswerTrail(), null);
                canvas.setCandraw(false);
            }

            final List<String> picList = answer.getPhotos();
            setCameraAdater(picList, answer);
            indexBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPop(optionsLayout, answer, 0, 2);
                    optionsLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    private void changeStatus(boolean isCorrect) {
        // Enables or disables both grade buttons together.
        yesBtn.setEnabled(isCorrect);
        errorBtn.setEnabled(isCorrect);
    }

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
        sureBtn = null;
        optionLayout = null;
        optionsLayout = null;
        indexBtn = null;
        dingzIndexBtn = null;
        workScrollview = null;
        questionWebView = null;
        correctGroup = null;
        carmeraList = null;
        cameraAdapter = null;
        explainBtn = null;
        cameraBtn = null;
        costTimeText = null;
        dingzWindow = null;
        userNameText = null;
        dingzNumText = null;
        ratingBar = null;
        kidsTextView = null;
        closeBtn = null;
        deleteBtn = null;
        downloader = null;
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

    private void hideView(View view) {
        // Slides the view out only if it is visible; the animation is built once and reused.
        if (view.getVisibility() == View.VISIBLE) {
            if (hideTranslate == null) {
                hideTranslate = AnimationUtil.getNameHideTranslate();
            }
            view.startAnimation(hideTranslate);
            view.setVisibility(View.GONE);
        }
    }

    private void showView(View view) {
        // Slides the view in only from gone, so an invisible view stays as it is.
        if (view.getVisibility() == View.GONE) {

            if (showTranslate == null) {
                showTranslate = AnimationUtil.getNameShowTranslate();
            }
            view.startAnimation(showTranslate);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls for notices every 10 seconds, starting at once, on the timer's own thread, and only
     * while online. Timer and task are rebuilt after stopTimerTask nulls them, since a cancelled
     * Timer cannot be scheduled again.
     */
    private void startTimerTask() {
        if (timer == null) {
            timer = new Timer();
        }
        if (task == null) {
            task = new TimerTask() {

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

    private void getNotifyVolley() {
        // Asks the server for new notices for this user and class. A reply parsed into NotifyData
        // goes to initNotify; errors are only printed.
        Map<String, String> params = new HashMap<String, String>();
        params.put("appKey", APP_KEY);
        params.put("v", ConfigInfo.apk_version_v);
        params.put("method", ConfigInfo.getSNofify());
        params.put("cid", MyApplication.getInstance().getCid());
        params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
        params.put("uid", MyApplication.getInstance().getUserData().getUser().getUid());
        String sign = SignUtils.sign(params, null, APP_SECRET);
        params.put("sign", sign);
        System.out.println("params-->" + paramsForLog(params));
        System.out.println("ConfigInfo.SERVER_URL-->" + ConfigInfo.SERVER_URL);
        VolleyUtil jsonRequest = new VolleyUtil(ConfigInfo.SERVER_URL, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                LogDebugger.info("post response:" + response);
                if (response != null) {
                    NotifyData data = JsonUtils.createJsonBean(response.toString(), NotifyData.class);
                    if (data != null) {
                        initNotify(data);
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

    private void initNotify(NotifyData data) {
        // A non-empty newsend shows the banner and a system notification only if the banner was
        // hidden, so repeats while it is showing only update the text. Each such reply also
        // schedules a hide 3 seconds later.
        if (data.getNewsend() != null && !data.getNewsend().trim().equals("")) {
            if (notifyText.getVisibility() == View.GONE) {
                showView(notifyText);
                createNotifyAction(data.getNewsend().trim());
            }
            notifyText.setText(data.getNewsend().trim());
            handler.sendEmptyMessageDelayed(INT_HIDE_NOTIFY, 3000);
        }
    }

    private void stopTimerTask() {
        // Cancels both, so no poll runs while paused; onResume starts fresh ones.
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
     * Posts one notification under the fixed MyApplication.notifyId, so a newer notice replaces
     * the last. Tapping it opens SMainActivity, and sound plays only when openVoice is set. The
     * manager and builder are made once and reused.
     */
    private void createNotifyAction(String content) {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (mBuilder == null) {
            mBuilder = new NotificationCompat.Builder(this);
        }
        Intent intent = new Intent(this, SMainActivity.class);// resultIntent
        mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        mBuilder.setContentTitle("课后作业").setContentText(content).setTicker("你有一份新作业需要完成!").setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setSmallIcon(R.drawable.notifyicon);
        if (MyApplication.openVoice) {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);//设置通知提示音
        } else {
            mBuilder.setDefaults(0);
        }
        mNotificationManager.notify(MyApplication.notifyId, mBuilder.build());
    }

    /**
     * Saves the current answer and rewrites the question cache on every pause, including the pause
     * before the camera opens and the one when the screen closes, then stops polling.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (questionsList != null && questionsList.size() > currentIndex) {
            saveTrailMethod(questionsList.get(currentIndex), true, isSave);
        } else {
            MyToastInfo.ShowToast(DoHomeWorkActivity.this, "pause 数据异常");
        }
        stopTimerTask();
    }

    /**
     * Each call fills its own CacheTrail. The draw message only fires when at least one trail
     * downloaded, and the handler then stores and paints it only when no later question change
     * has happened since this call.
     */
    private void getTrail(final String trailUrl, final String correctUrl) {
        handler.sendEmptyMessage(INT_PROGRESS_SHOW);
        final int request = trailRequest;
        RequestExecutor.doAsync(new Runnable() {

            @Override
            public void run() {
                // The downloader is made lazily and shared with getPicTrail.
                if (downloader == null) {
                    downloader = new HttpDownloader();
                }
                final CacheTrail trail = new CacheTrail();
                boolean isTrail = false;
                if (trailUrl != null && !trailUrl.trim().equals("")) {
                    List<DrawPath> trailPath = downloader.downfile(trailUrl);
                    if (trailPath != null) {
                        isTrail = true;
                        trail.setTrailPath(trailPath);
                    }
                }
                if (correctUrl != null && !correctUrl.trim().equals("")) {
                    List<DrawPath> correctPath = downloader.downfile(correctUrl);
                    if (correctPath != null) {
                        isTrail = true;
                        trail.setCorrectPath(correctPath);
                    }
                }
                // The dialog is dismissed before the draw message is sent. A result with neither
                // path still dismisses it and paints nothing, so the cleared canvas stays blank.
                handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
                if (isTrail) {
                    handler.sendMessage(handler.obtainMessage(INT_DRAW_TRAIL, request, 0, trail));
                }
            }
        });
    }

    /**
     * Created on the thread that builds the activity, so messages sent from RequestExecutor work
     * or the timer run their cases there. Messages that arrive once finishing has begun are
     * dropped.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (DoHomeWorkActivity.this == null || DoHomeWorkActivity.this.isFinishing()) {
                return;
            }
            switch (msg.what) {
                // Two codes close the screen: INT_PROGRESS_FINISH after a successful submit, and
                // INT_FINISH after saveTrail.
                case INT_PROGRESS_FINISH:
                    myfinish();
                    break;
                case INT_PROGRESS_SHOW:
                    if (DoHomeWorkActivity.this != null && !DoHomeWorkActivity.this.isFinishing() && pdialog != null && !pdialog.isShowing()) {
                        pdialog.show();
                    }
                    break;
                case INT_PROGRESS_DISMISS:
                    if (DoHomeWorkActivity.this != null && !DoHomeWorkActivity.this.isFinishing() && pdialog != null && pdialog.isShowing()) {
                        pdialog.
                                dismiss();
                    }
                    break;
                case INT_DRAW_TRAIL:
                    // Stale downloads, whose arg1 no longer equals trailRequest, are dropped. The
                    // answer trail and the correction trail are set separately, and either may be
                    // null.
                    if (msg.arg1 == trailRequest && msg.obj != null) {
                        cache = (CacheTrail) msg.obj;
                        canvas.setDrafTrail(cache.getTrailPath());
                        canvas.setCorrectTrail(cache.getCorrectPath());
                    }
                    break;

                case INT_COMMIT_DADA:
                    handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
                    String tips = (String) msg.obj;
                    if (tips != null) {
                        showAlertCommitDialog(tips);
                    }
                    break;
                case INT_FINISH:
                    myfinish();
                    break;
                // Moving back or forward changes currentIndex by one and redraws. next and pre
                // check the bounds before saving, so these cases take the move as valid.
                case INT_CHANGE_PRE:
                    handler.sendEmptyMessage(INT_PROGRESS_SHOW);
                    currentIndex--;
                    childIndex = 0;
                    if (questionsList != null) {
                        indextView.setText(Html.fromHtml("<font style='font-weight:bold;' color='#57BB76'>" + (currentIndex + 1) + "</font>/" + questionsList.size()));
                    }
                    changeQuestion(currentIndex, childIndex);
                    handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
                    break;
                case INT_CHANGE_NEXT:
                    handler.sendEmptyMessage(INT_PROGRESS_SHOW);
                    currentIndex++;
                    childIndex = 0;
                    if (questionsList != null) {
                        indextView.setText(Html.fromHtml("<font style='font-weight:bold;' color='#57BB76'>" + (currentIndex + 1) + "</font>/" + questionsList.size()));
                    }
                    changeQuestion(currentIndex, childIndex);
                    handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
                    break;
                // Jumps straight to the position carried as an Integer in obj.
                case INT_CHANGE_NUMBER:
                    handler.sendEmptyMessage(INT_PROGRESS_SHOW);
                    Integer i = (Integer) msg.obj;
                    currentIndex = i;
                    childIndex = 0;
                    changeQuestion(currentIndex, childIndex);
                    handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
                    break;
                case INT_CHANGE_COMMIT:
                    commitCorrect();
                    break;
                case INT_CHANGE_PRACTICE:
                    handler.sendEmptyMessage(INT_PROGRESS_SHOW);
                    // Jumps to temptIndex.
                    currentIndex = temptIndex;
                    childIndex = 0;
                    changeQuestion(currentIndex, childIndex);
                    handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
                    break;
                case INY_SAVE_CAMERA:
                    // Marks the coming pause as a camera trip before the camera launches.
                    isCamera = true;
                    TakeCamera();
                    break;
                case INY_SAVE_DINGZ:
                    // With more than one round, the history list opens. With one round, the first
                    // entry is shown read-only with the correction button, and editing waits for
                    // that button.
                    int num = (Integer) msg.obj;
                    if (questionsList != null && questionsList.size() > currentIndex) {
                        ParentQuestion pq = questionsList.get(currentIndex);
                        if (pq != null) {
                            if (num > 1) {
                                showDingzPop(dingzIndexBtn, pq.getHistoryList(), num);
                                dingzIndexBtn.setVisibility(View.GONE);
                                rightBtn.setVisibility(View.GONE);
                                cameraBtn.setVisibility(View.GONE);
                            } else {
                                canvas.clearScreen();
                                isSave = false;
                                canvas.setCandraw(isSave);
                                sureBtn.setVisibility(View.VISIBLE);
                                changeHistory(pq.getHistoryList().get(0));
                                dingzIndexBtn.setVisibility(View.GONE);
                                rightBtn.setVisibility(View.GONE);
                                cameraBtn.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;
                case INT_DRAW_PICTRAIL:
                    handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
                    String url = (String) msg.obj;
                    // getPicTrail passes the trail name ending in .txt, and the extension is
                    // swapped back, so 123.txt becomes 123.jpg before the viewer opens.
                    url = url.substring(0, url.lastIndexOf(".")) + ".jpg";
                    showCameraPop(url);
                    break;
                case INT_HIDE_NOTIFY:
                    hideView(notifyText);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Prepares the correction overlay for one photo, then opens the viewer. The overlay is
     * downloaded only when the entry's correction photo list contains that trail name; otherwise
     * the list stays null and the viewer shows the bare photo. The canvas width preference is
     * switched to the big width first, and the viewer restores it when it closes.
     */
    private void getPicTrail(final String picTrailUrl, final MobileKehouAnswer answer) {
        APPUtil.setUserIntPreferences(this, "canvaswidth", getResources().getDimensionPixelSize(R.dimen.big_width));
        RequestExecutor.doAsync(new Runnable() {

            @Override
            public void run() {
                handler.sendEmptyMessage(INT_PROGRESS_SHOW);
                if (downloader == null) {
                    downloader = new HttpDownloader();
                }
                if (pictrailPathList != null) {
                    pictrailPathList.clear();
                    pictrailPathList = null;
                }
                if (answer != null && answer.getCorrect() != null && answer.getCorrect().getCorrectPhotos() != null && answer.getCorrect().getCorrectPhotos().contains(picTrailUrl.trim())) {
                    pictrailPathList = downloader.downfile(picTrailUrl);
                }
                Message msg = new Message();
                msg.what = INT_DRAW_PICTRAIL;
                msg.obj = picTrailUrl;
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    public void listOnClicData(int Rid, String uid, String eid) {

    }

    @Override
    public void listOnClicPic(int Rid, String url, MobileKehouAnswer answer) {
        if (!Utils.isFastClick()) {
            switch (Rid) {
                case R.id.afterhomework_camera_list_item:
                    // Maps a tapped photo name to its trail name by replacing the extension:
                    // 123.jpg becomes 123.txt.
                    String path = url.substring(0, url.lastIndexOf("."));
                    path += ".txt";
                    getPicTrail(path, answer);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Toggles the viewer's close and delete buttons. Delete needs editing, an open assignment and
     * finish other than 4, which is stricter than the tap on the image itself.
     */
    public void showDeletView() {
        if (closeBtn != null && deleteBtn != null) {
            if (closeBtn.getVisibility() == View.VISIBLE) {
                deleteBtn.setVisibility(View.GONE);
                closeBtn.setVisibility(View.GONE);
            } else {
                closeBtn.setVisibility(View.VISIBLE);
                if (isSave && statusFlag && finish != 4) {
                    deleteBtn.setVisibility(View.VISIBLE);
                } else {
                    deleteBtn.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Saves the current answer without the cache write, then moves forward; on the last question
     * nothing happens.
     */
    public void next() {
        if (fragment != null && !fragment.isHidden()) {
            hideFragment();
        } else {
            if (questionsList != null && questionsList.size() > currentIndex + 1) {
                changeSaveFile(questionsList.get(currentIndex), false, isSave, 2);
            }
        }
    }

    /**
     * Does the same for moving back; on the first question nothing happens.
     */
    public void pre() {
        if (fragment != null && !fragment.isHidden()) {
            hideFragment();
        } else {
            if (questionsList != null && questionsList.size() > 1) {
                if (currentIndex > 0) {
                    changeSaveFile((questionsList.get(currentIndex)), false, isSave, 1);
                }
            }
        }
    }

    /**
     * Saves the answer and, when isSave is set, marks the assignment in the stored practice list
     * as needing a submit, then closes the screen. The isSave parameter here is this
     * close-and-update flag, while isSaveTrali carries the field's value. A practice is marked
     * when a question has pending work: for objective ones, all cards answered plus pending
     * answers, trail or photo; for others, a pending trail or photo.
     */
    private void saveTrail(final ParentQuestion pq, final boolean isSave, final boolean isSaveTrali) {
        handler.sendEmptyMessage(INT_PROGRESS_SHOW);
        RequestExecutor.doAsync(new Runnable() {
            @Override
            public void run() {
                saveTrailMethod(pq, isSave, isSaveTrali);
                handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
                if (isSave) {
                    // The practice list lives in the student root folder under the hash of the
                    // user id followed by practices.txt.
                    String path = GlobalPar.getStudentRoot() + MyApplication.getInstance().getUserData().getUser().getUid().hashCode() + "practices.txt";
                    String content = FileCache.getFile(path);
                    if (content != null && !content.trim().equals("")) {
                        List<Practice> practices = JsonUtils.createJsonToListBean(content.toString(), Practice.class);
                        if (practices != null && pid != null && questionsList != null) {
                            for (Practice practice : practices) {
                                if (practice.getId().trim().equals(pid.trim())) {
                                    for (ParentQuestion pq : questionsList) {
                                        if (pq.getTxType() == 1) {
                                            if (pq.getNeedAllCommit() == 1) {
                                                if (pq.getNeedCommit() == 1 || pq.getNeedUploadTrail() == 1 || pq.getNeedUploadPic() == 1) {
                                                    practice.setNeedCommit(1);
                                                    // The file is rewritten on the first question with
                                                    // pending work, and the scan of questions stops
                                                    // there.
                                                    content = JsonUtils.objectTostring10(practices);
                                                    FileCache.putStr(path, content);
                                                    break;
                                                }
                                            }
                                        } else {
                                            if (pq.getNeedUploadTrail() == 1 || pq.getNeedUploadPic() == 1) {
                                                practice.setNeedCommit(1);
                                                content = JsonUtils.objectTostring10(practices);
                                                FileCache.putStr(path, content);
                                                break;
                                            }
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
     * Copies the elapsed seconds into the newest entry. When the canvas has strokes drawn in this
     * session, it writes them to the trail file, reusing the entry's file name or making a
     * timestamp name. Offline, it flags the trail for upload and, for editable objective
     * questions, records whether every card has a choice. isFlag then rewrites the whole question
     * cache.
     */
    private void saveTrailMethod(final ParentQuestion pq, final boolean isFlag, final boolean isSaveTrali) {
        if (isSaveTrali) {
            if (pq.getHistoryList() != null && pq.getHistoryList().size() > 0) {
                MobileKehouAnswer answers = pq.getHistoryList().get(pq.getHistoryList().size() - 1);
                int time = miss;
                if (answers != null) {
                    answers.setCostTime(time);
                    if (answersMap != null) {
                        // Choices still waiting in answersMap are dropped here, so SaveUserAnswer
                        // must already have merged them.
                        answersMap.clear();
                        answersMap = null;
                    }
                    if (canvas != null) {
                        List<DrawPath> trails = canvas.getSaveCorrectTrail();
                        // A canvas with paths but no touches since it was loaded is not rewritten,
                        // and the trail upload flag is set to 0.
                        if (trails != null && trails.size() > 0 && canvas.getTouchNum() > 0) {
                            String path = answers.getAnswerTrail();
                            if (path == null || path.trim().equals("")) {
                                path = System.currentTimeMillis() + ".txt";
                            }
                            answers.setAnswerTrail(path);
                            String trailPath = GlobalPar.getStudentTrail() + path;
                            FileCache.writeObject(trailPath, trails);
                            pq.setNeedUploadTrail(0);
                            if (!MyApplication.getInstance().checkNetworkConnection()) {
                                pq.setNeedUploadTrail(1);
                            } else {
                                pq.setNeedUploadTrail(0);
                            }
                        } else {
                            pq.setNeedUploadTrail(0);
                        }
                    }
                    if ((finish != 2) && (finish != 4) && (pq.getTxType() == 1)) {
                        if (!MyApplication.getInstance().checkNetworkConnection()) {
                            if (answers.getAnswerCardList() != null) {
                                boolean isAllSelected = true;
                                for (AnswerCard card : answers.getAnswerCardList()) {
                                    if (card.getAnswerList() == null || card.getAnswerList().size() == 0) {
                                        isAllSelected = false;
                                        break;
                                    }
                                }
                                if (isAllSelected) {
                                    pq.setNeedAllCommit(1);
                                } else {
                                    pq.setNeedAllCommit(0);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only this step touches the cache file; without isFlag the answer changes stay in memory
        // until a later save or pause.
        if (isFlag) {
            savaQuestionToFile();
        }
    }

    /**
     * Serialises the whole question list, with answers and flags, to the cache file that
     * checkCacheFile reads.
     */
    private void savaQuestionToFile() {
        String filename = MyApplication.getInstance().getUserData().getUser().getUid() + pid + MyApplication.getInstance().getCid() + deadline;
        String path = GlobalPar.getStudentQue() + filename.hashCode() + ".txt";
        if (questionsList != null && path != null) {
            String content = JsonUtils.objectTostring3(questionsList);
            if (content != null) {
                FileCache.putStr(path, content.toString());
            }
        }
    }

    /**
     * Sorts the newest entry of every question into ready and undone, builds the tip text, and
     * sends it for the confirmation dialog. Entries with a positive grade are skipped. Objective
     * questions count only while finish is neither 2 nor 4 and are ready when every card has a
     * choice; others are ready with a trail or a photo. Example: 10 questions, 7 ready and 3
     * undone give a tip that 10 must be done and 3 are not.
     */
    private void commitCorrect() {
        RequestExecutor.doAsync(new Runnable() {
            @Override
            public void run() {
                if (nocommitEids == null) {
                    nocommitEids = new ArrayList<String>();
                } else {
                    nocommitEids.clear();
                }
                if (needCommitAnswer == null) {
                    needCommitAnswer = new ArrayList<MobileKehouAnswer>();
                } else {
                    needCommitAnswer.clear();
                }
                StringBuilder sb = new StringBuilder();
                // Positions of undone objective questions with more than one card are appended
                // with commas. For 2 and 5 the text ends 2,5, the trailing comma is cut and a note
                // about several sub-questions is added; with no such questions the note is
                // dropped.
                sb.append("其中第");
                if (questionsList != null) {
                    handler.sendEmptyMessage(INT_PROGRESS_SHOW);
                    for (ParentQuestion pq : questionsList) {
                        if (pq.getHistoryList() != null && pq.getHistoryList().size() > 0) {
                            MobileKehouAnswer answer = pq.getHistoryList().get(pq.getHistoryList().size() - 1);
                            if (answer.getCorrect() == null || answer.getCorrect().getResultInt() <= 0) {
                                if (answer != null) {
                                    if (pq.getTxType() == 1)// 客选
                                    {
                                        if (finish != 2 && finish != 4) {
                                            if (answer.getAnswerCardList() != null) {
                                                boolean isAllSelected = true;
                                                for (AnswerCard card : answer.getAnswerCardList()) {
                                                    if (card.getAnswerList() == null || card.getAnswerList().size() == 0) {
                                                        isAllSelected = false;
                                                        break;
                                                    }
                                                }
                                                if (!isAllSelected) {
                                                    if (answer.getAnswerCardList().size() > 1) {
                                                        sb.append(pq.getIndex() + ",");
                                                    }
                                                    nocommitEids.add(pq.getId());
                                                } else {
                                                    // Ready answers are stamped with the question type
                                                    // and id, which upFile copies into the request.
                                                    answer.setTxType(pq.getTxType());
                                                    answer.setEid(pq.getId());
                                                    needCommitAnswer.add(answer);

                                                }
                                            }
                                        }
                                    } else {
                                        // Only grades of 0 or below reach this test, so an entry
                                        // skipped here is one with a negative result.
                                        if (answer.getCorrect() != null && answer.getCorrect().getResultInt() != 0)// 已经有对错了
                                        {
                                            continue;
                                        }

                                        if ((answer.getAnswerTrail() != null && !answer.getAnswerTrail().trim().equals(""))
                                                || ((answer.getPhotos() != null && answer.getPhotos().size() != 0))) {
                                            answer.setTxType(pq.getTxType());
                                            answer.setEid(pq.getId());
                                            needCommitAnswer.add(answer);
                                        } else {
                                            nocommitEids.add(pq.getId());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    String mutips = sb.toString();
                    if (mutips.contains(",")) {
                        mutips = mutips.substring(0, mutips.length() - 1);
                        mutips += "题有多个小问题，请注意";
                    } else {
                        mutips = null;
                    }

                    String tips = "";
                    // The total counts ready plus undone questions; skipped ones are left out of
                    // both numbers.
                    if (nocommitEids.size() > 0) {
                        tips = "同学，需要完成" + (nocommitEids.size() + needCommitAnswer.size()) + "道题目，但你有" + nocommitEids.size() + "道题未做";
                        if (mutips != null && mutips.length() > 0) {
                            tips += "," + mutips;
                        }
                    } else {
                        tips = "同学，一共需要提交" + needCommitAnswer.size() + "道题目,完成了" + needCommitAnswer.size() + "道题目\n现在是否确认提交？";
                    }
                    handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
                    Message message = new Message();
                    message.what = INT_COMMIT_DADA;
                    message.obj = tips;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Saves the current answer, with the cache write only when isSave is true, then sends the
     * message for the action type: 1 previous, 2 next, 3 jump to temptIndex, 4 collect answers for
     * submit, 5 camera, 6 history. Here isSave is the cache flag and isSaveTrail is the trail
     * flag. The progress dialog closes after the action message is queued.
     */
    private void changeSaveFile(final ParentQuestion pq, final boolean isSave, final boolean isSaveTrail, final int type) {
        handler.sendEmptyMessage(INT_PROGRESS_SHOW);
        RequestExecutor.doAsync(new Runnable() {
            @Override
            public void run() {
                saveTrailMethod(pq, isSave, isSaveTrail);
                if (type == 1) {
                    handler.sendEmptyMessage(INT_CHANGE_PRE);
                } else if (type == 2) {
                    handler.sendEmptyMessage(INT_CHANGE_NEXT);
                } else if (type == 3) {
                    handler.sendEmptyMessage(INT_CHANGE_PRACTICE);
                } else if (type == 4) {
                    handler.sendEmptyMessage(INT_CHANGE_COMMIT);
                } else if (type == 5) {
                    handler.sendEmptyMessage(INY_SAVE_CAMERA);
                } else if (type == 6) {
                    handler.sendEmptyMessage(INY_SAVE_DINGZ);
                }
                handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
            }
        });
    }

    /**
     * Works like changeSaveFile type 6 but carries num in the message, which the history case
     * reads.
     */
    private void SaveDingFile(final ParentQuestion pq, final boolean isSave, final boolean isSaveTrail, final int num) {
        handler.sendEmptyMessage(INT_PROGRESS_SHOW);
        RequestExecutor.doAsync(new Runnable() {
            @Override
            public void run() {
                saveTrailMethod(pq, isSave, isSaveTrail);
                Message msg = new Message();
                msg.obj = num;
                msg.what = INY_SAVE_DINGZ;
                handler.sendMessage(msg);
                handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
            }
        });
    }

    /**
     * 0 clears both, 1 selects the right button, 2 selects the wrong one, and other values keep
     * the earlier selection. Both buttons end up disabled, so they only display the grade.
     */
    private void changeCorrectStatus(int result) {
        changeStatus(true);
        if (result == 0) {
            yesBtn.setSelected(false);
            errorBtn.setSelected(false);
        } else if (result == 1) {
            yesBtn.setSelected(true);
            errorBtn.setSelected(false);
        } else if (result == 2) {
            yesBtn.setSelected(false);
            errorBtn.setSelected(true);
        }
        changeStatus(false);
    }

    /**
     * Formats miss as two-digit hours, minutes and seconds: 3725 gives 01:02:05.
     */
    private String setTime(int time) {
        String hh, mm, s;
        if ((miss / (60 * 60)) > 9) {
            hh = (miss / (60 * 60)) + "";
        } else {
            hh = "0" + (miss / (60 * 60));
        }
        if (((miss % (60 * 60)) / 60) > 9) {
            mm = ((miss % (60 * 60)) / 60) + "";
        } else {
            mm = "0" + ((miss % (60 * 60)) / 60);
        }
        if ((miss % (60 * 60)) % 60 > 9) {
            s = (miss % (60 * 60)) % 60 + "";
        } else {
            s = "0" + (miss % (60 * 60)) % 60;
        }
        return hh + ":" + mm + ":" + s;
    }

}
