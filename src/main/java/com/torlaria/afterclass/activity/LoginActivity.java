/*
 * Drives the login screen: it loads server configuration, checks for app updates, validates
 * credentials and sends the user on to the matching main screen. At start and on each later resume
 * while online, a configuration list is fetched from ConfigInfo.CONFIG_URL, or read from the
 * cached server.txt when offline. Each entry is copied into ConfigInfo statics, and isSuccess is
 * set so that login is allowed. A login click checks the input, then posts a signed form to
 * ConfigInfo.SERVER_URL, and the reply's status and identity decide which screen opens next.
 * Network callbacks and the background task report back only through the shared handler, which
 * runs on the UI thread and owns the progress dialog and all screen switches.
 */
package com.torlaria.afterclass.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.register.ForgetPwdAcitivty;
import com.torlaria.afterclass.activity.register.RegisterActivity;
import com.torlaria.afterclass.activity.register.UserInfoActivity;
import com.torlaria.afterclass.activity.student.SMainActivity;
import com.torlaria.afterclass.activity.teacher.TMainActivity;
import com.torlaria.afterclass.adapter.SclassAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.log.LogDebugger;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.ServerProfile;
import com.torlaria.afterclass.model.UserClass;
import com.torlaria.afterclass.model.UserData;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyLongUtil;
import com.torlaria.afterclass.network.VolleyStringUtil;
import com.torlaria.afterclass.network.VolleyUtil;
import com.torlaria.afterclass.util.APPUtil;
import com.torlaria.afterclass.util.AnimationUtil;
import com.torlaria.afterclass.util.FileCache;
import com.torlaria.afterclass.util.FormatUtil;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.util.MyUncaughtExceptionHandler;
import com.torlaria.afterclass.util.UpdateManager;
import com.torlaria.afterclass.view.CustomProgressDialog;
import com.torlaria.afterclass.view.MyWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
  /**
   * Single progress indicator for the whole screen; it is only shown or hidden by the SHOW_DIALOG
   * and DISMISS_DIALOG handler cases, so any thread can post to it.
   */
  private CustomProgressDialog pdialog = null;
  private EditText accountEditText = null;
  private EditText passwordEditText = null;
  private Button mLoginButton = null;
  private ImageButton btnSetting = null;
  private Button forgetPwdBtn = null;
  private Button registerBtn = null;
  private MyWebView protocalWebview = null;
  private TranslateAnimation showTranslate = null;
  private TranslateAnimation hideTranslate = null;
  private CheckBox protocalBox = null;
  private TextView versionCodeText = null;
  /**
   * Becomes true once a configuration list has been parsed, online or from cache; while false, a
   * login click re-requests configuration instead of logging in.
   */
  private boolean isSuccess = false;
  /**
   * Set at the end of onCreate and cleared by the first onResume, so the configuration request
   * already made in onCreate is not repeated by the onResume that follows it.
   */
  private boolean isCreate = false;
  private TextView timeTextView = null;
  private ProgressBar bar = null;
  private String curVersionStr = "";
  private Dialog updateDialog = null;
  private UpdateManager updateMan = null;
  private RelativeLayout mLayoutRL = null;

  /**
   * Captured from the fields when login is clicked and read later by LoginJSONByVolley, so they
   * hold the values that passed validation, not whatever is typed afterwards.
   */
  private String nameString;
  private String psdString;
  /**
   * Time of the last back press that showed the exit hint; it starts at 0, so the first press
   * never exits.
   */
  private long firstTime;

  private String mailReg =
      "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
  /**
   * Eleven-digit mobile numbers starting 13x, 15x except 154, 17x or 18x: "13812345678" matches,
   * "15412345678" and "12812345678" do not.
   */
  private String mobileReg = "^((13[0-9])|(15[^4,\\D])|(18[0-9])|(17[0-9]))\\d{8}$";
  /**
   * Password must be 6 to 20 ASCII letters or digits: "abc123" passes, while "abc12" (too short)
   * and "abc_123" (underscore) fail.
   */
  private String passwordReg = "^[0-9a-zA-Z]{6,20}$";;

  /**
   * Message codes for handler; each value selects one case in handleMessage.
   */
  private final int SHOW_DIALOG = 0;
  private final int DISMISS_DIALOG = 1;
  private final int LOGINSUCCESS = 2;// 登陆状态检查成功
  private final int LOGINFAIL = 3;// 登陆状态检查失败
  private final int INT_CHECK_USER_INFO_FAILED = 5;
  private final int INT_GET_USER_CLASS_FAILED = 7;
  private final int INT_GET_USER_SETTING_FAILED = 9;
  private final int INT_SWITCH_ACTICITY = 10;
  private final int INT_TIME_OUT = 11;
  private final int INT_SERVICE_CONFIG = 12;
  private final int INT_SERVICE_CONFIG_FAILED = 13;
  private final int INT_CHECK_USER_INFO_NETWORK_ERROR = 14;

  /**
   * Screen metrics are stored before anything else, then views are bound and configuration is
   * requested. Listeners are attached last because addListener needs the views bound by initView.
   */
  @Override
  @SuppressLint("NewApi")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.student_login_layout);

    // Pixel width, height and density are saved as user preferences so other screens can read them
    // without a display.
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    APPUtil.setUserIntPreferences(this, "screenwidth", dm.widthPixels);
    APPUtil.setUserIntPreferences(this, "screenheight", dm.heightPixels);
    APPUtil.setUserFloatPreferences(this, "densityt", dm.density);
    APPUtil.setUserFloatPreferences(this, "densityt", dm.density);
    // Touches outside do not close the dialog, so the user cannot dismiss it while a request runs.
    if (pdialog == null) {
      pdialog = new CustomProgressDialog(this);
      pdialog.setCanceledOnTouchOutside(false);
    }

    // initView ticks the protocol checkbox before addListener installs its change listener, so
    // that first tick does not run the show or hide animation.
    initView();
    isCreate = true;
    requestServiceConfigInfo();


    // Replaces the process-wide default handler for uncaught exceptions, not just this screen's.
    Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(getApplication()));
    addListener();
  }

  // 升级的回调类
  // --------------------------------------------------------------------------------------
  private UpdateManager.UpdateCallback appUpdateCb = new UpdateManager.UpdateCallback() {
    // Called with the result of the update check started by checkApkVersion; the download prompt
    // only appears when an update exists.
    @Override
    public void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo) {
      if (hasUpdate) {
        showAlertVersionDialog(updateInfo);
      }
    }

    @Override
    public void downloadCanceled() {
    }

    @Override
    public void downloadCompleted(Boolean sucess, CharSequence errorMsg) {

      // Closes the progress dialog first, so the install step or the retry dialog is not shown
      // beneath it.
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
    public void downloadProgressChanged(int progress) {
      // bar belongs to updateDialog, so progress is applied only while that dialog is on screen.
      if (updateDialog != null && updateDialog.isShowing()) {
        bar.setProgress(progress);

      }
    }
  };

  /**
   * Wires the protocol checkbox to the agreement view and keeps the form above the soft keyboard.
   */
  private void addListener() {
    protocalBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unticking reveals the agreement text so the user can read it; ticking slides it away
        // again.
        if (!isChecked) {
          showView(protocalWebview);
        } else {
          hideView(protocalWebview);
        }

      }
    });

    // 监听软键盘的弹出事件
    mLayoutRL.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        int i = mLayoutRL.getRootView().getHeight() - mLayoutRL.getHeight();

        // The visible frame shrinks when the keyboard opens, so the gap between root height and
        // visible height is used as the keyboard height.
        Rect r = new Rect();
        mLayoutRL.getWindowVisibleDisplayFrame(r);
        int screenHeight = mLayoutRL.getRootView().getHeight();
        int heightDifference = screenHeight - (r.bottom - r.top);


        // The form moves up by two fifths of the gap: with root 1920 and visible frame 1100 the
        // gap is 820, so the layout shifts up by 328 px. A zero gap puts it back.
        if (heightDifference != 0) {
          mLayoutRL.setTranslationY(-(heightDifference * 2 / 5));

        } else {
          mLayoutRL.setTranslationY(0);
        }

      }
    });

  }

  /**
   * Binds the views, shows the version and decides whether the release notes dialog is due. It
   * also pre-fills the last account and attaches click handling.
   */
  private void initView() {
    accountEditText = (EditText) findViewById(R.id.login_edittext_account);
    passwordEditText = (EditText) findViewById(R.id.login_edittext_password);
    mLoginButton = (Button) findViewById(R.id.login_button);
    btnSetting = (ImageButton) findViewById(R.id.setting_btn);
    versionCodeText = (TextView) findViewById(R.id.version_code_text);

    mLayoutRL = (RelativeLayout) findViewById(R.id.login_main_content);
    forgetPwdBtn = (Button) findViewById(R.id.login_forgetpwd_btn);
    registerBtn = (Button) findViewById(R.id.register_button);
    protocalWebview = (MyWebView) findViewById(R.id.login_protocal_webview);
    protocalBox = (CheckBox) findViewById(R.id.login_checkbox_user_protocol);

    // "versions" holds the last version whose release notes were closed; showTipsDialog writes it.
    String version = APPUtil.getUserDataStr(LoginActivity.this, "versions");
    // 获取app版本号
    try {
      PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      curVersionStr = pInfo.versionName;

      versionCodeText.setText("V" + curVersionStr);
      System.out.println("version:" + version);
      System.out.println("curVersionStr:" + curVersionStr);

      // A missing stored version is treated as "1.0.0", so a fresh install with any newer
      // versionName sees the notes once.
      if (curVersionStr != null && !curVersionStr.trim().isEmpty()) {
        if (version == null || version.isEmpty()) {
          version = "1.0.0";
        }

        // A negative result from UpdateManager.compareVersion means the stored version is behind
        // the installed one, and the notes are shown.
        if (UpdateManager.compareVersion(version, curVersionStr) < 0) {
          showTipsDialog(curVersionStr);
        }
      }

    } catch (PackageManager.NameNotFoundException e) {
      Log.e("pakege", e.getMessage());
    }

    // Pre-fills the account saved on the last valid login attempt.
    String uname = APPUtil.getUserDataStr(LoginActivity.this, "uname");
    if (uname != null) {
      accountEditText.setText(uname);
    }

    // The agreement starts ticked, which also allows registration right away.
    protocalBox.setChecked(true);
    protocalWebview.loadUrl("file:///android_asset/protocol.html");
    mLoginButton.setOnClickListener(this);
    btnSetting.setOnClickListener(this);
    forgetPwdBtn.setOnClickListener(this);
    registerBtn.setOnClickListener(this);
  }

  /**
   * Each click source is told apart by identity against the stored view fields.
   */
  @Override
  public void onClick(View v) {
    if (v == mLoginButton) {
      // When online, a click either retries loading configuration or validates input and starts a
      // login; when offline, it can only resume a cached session.
      if (MyApplication.getInstance().checkNetworkConnection()) {
        // Without configuration there is no SERVER_URL to log in against, so this click only
        // retries the configuration request.
        if (!isSuccess) {
          requestServiceConfigInfo();

        } else {

          nameString = accountEditText.getText().toString();
          psdString = passwordEditText.getText().toString();

          // Checks run in order and stop at the first failure: empty account, account neither
          // email nor mobile, empty password, password outside 6 to 20 letters or digits.
          if (TextUtils.isEmpty(nameString)) {
            MyToastInfo.ShowToast(LoginActivity.this, "请输入用户名");
          } else if (!Pattern.matches(mailReg, nameString)
              && !Pattern.matches(mobileReg, nameString)) {
            MyToastInfo.ShowToast(LoginActivity.this, "用户名格式不正确");
          } else if (TextUtils.isEmpty(psdString)) {
            MyToastInfo.ShowToast(LoginActivity.this, "请输入密码");

          } else if (!Pattern.matches(passwordReg, psdString)) {
            MyToastInfo.ShowToast(LoginActivity.this, "密码格式不正确");
          } else {

            // The account is saved before the request, so it is pre-filled next time even if login
            // then fails.
            APPUtil.setUserPreferences(LoginActivity.this, "uname", nameString.trim());
            // A fresh task is made for each click because an AsyncTask can be executed only once.
            LoginOnClicTask loginOnClicTask = new LoginOnClicTask();
            loginOnClicTask.execute();
          }
        }

      } else {

        // Offline, a successful read of the cached server.txt is still needed before the cached
        // session is used.
        if (!isSuccess) {
          requestServiceConfigInfo();
        } else {

          // Offline login only reuses the user data already held by MyApplication; no credentials
          // are checked.
          if (MyApplication.getInstance().getUserData() == null) {
            MyToastInfo.ShowToast(LoginActivity.this, "离线状态下，无缓存用户信息，请联网登录");

          } else {
            // teacherType was saved by the last online login and picks the teacher or student main
            // screen.
            if (APPUtil.getUserDataBoolean(LoginActivity.this, "teacherType")) {
              MyApplication.isTeacher = true;

            } else {
              MyApplication.isTeacher = false;
            }
            handler.sendEmptyMessage(INT_SWITCH_ACTICITY);
          }
        }
      }

    } else if (v == btnSetting) {
      // Disabled so repeated taps cannot stack server dialogs; the dialog buttons,
      // changeTimeByVolley's error path and onResume enable it again.
      btnSetting.setEnabled(false);
      showDialog_Layout(0);

    } else if (v == forgetPwdBtn) {
      Intent intent = new Intent();
      intent.setClass(LoginActivity.this, ForgetPwdAcitivty.class);
      startActivity(intent);
      overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    } else if (v == registerBtn) {
      // Registration opens only while the agreement box is ticked; otherwise the click is ignored.
      if (protocalBox.isChecked()) {
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, RegisterActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
      }

    }
  }

  /**
   * 选班级
   */
  private void selectClassDialog() {
    // Lists the student's classes; the tapped class is stored as the current class and, for a
    // student identity, the student main screen opens.
    final Dialog dialog = new Dialog(this);
    dialog.setContentView(R.layout.userclass_layout);
    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();

    ListView listview = (ListView) dialog.findViewById(R.id.userclass_list);
    // Labels combine the grade name from GlobalPar with the class name, in the same order as
    // getUserClass, so position maps straight back to a class.
    ArrayList<String> list =
        new ArrayList<String>(MyApplication.getInstance().getUserClass().size());
    for (UserClass classData : MyApplication.getInstance().getUserClass()) {
      list.add(GlobalPar.getUserGrade(classData.getGrade()) + classData.getCname());
    }
    SclassAdapter adapter = new SclassAdapter(LoginActivity.this, list);
    listview.setAdapter(adapter);
    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap flips the check mark; the class preferences are written only when the item goes
        // from unchecked to checked.
        if (((CheckedTextView) view).isChecked()) {
          ((CheckedTextView) view).setChecked(false);
        } else {
          ((CheckedTextView) view).setChecked(true);
          // cid, grade, sname and sclass are the preferences the next screens read for the current
          // class.
          APPUtil.setUserPreferences(LoginActivity.this, "cid",
              MyApplication.getInstance().getUserClass().get(position).getCid());
          APPUtil.setUserIntPreferences(LoginActivity.this, "grade",
              MyApplication.getInstance().getUserClass().get(position).getGrade());
          APPUtil.setUserPreferences(LoginActivity.this, "sname",
              MyApplication.getInstance().getUserClass().get(position).getSname());
          APPUtil.setUserPreferences(LoginActivity.this, "sclass",
              MyApplication.getInstance().getUserClass().get(position).getCname());
        }
        // The identity check runs whatever the check state, guarded by a bounds check and a
        // non-null self entry.
        if (MyApplication.getInstance().getUserClass() != null
            && MyApplication.getInstance().getUserClass().size() > position
            && MyApplication.getInstance().getUserClass().get(position).getSelf() != null) {
          String identity = MyApplication.getInstance().getUserClass().get(position).getSelf().getIdentity();// 学生身份
          // 仅学生身份可以登录
          if (!TextUtils.isEmpty(identity) && identity.equals("student")) {

            handler.sendEmptyMessage(INT_SWITCH_ACTICITY);

          } else {
            MyToastInfo.ShowToast(LoginActivity.this, "请使用学生账号登录！");


          }

        }
        // The dialog closes after any tap, whether or not a screen switch was posted.
        dialog.dismiss();

      }
    });
  }

  /**
   * 服务器设置
   */
  private void showDialog_Layout(long timeLg) {

    // Lets the user change the configuration address and re-fetch configuration from it. timeLg,
    // when above zero, is shown as formatted server time.
    final Dialog dialog = new Dialog(LoginActivity.this);
    dialog.setContentView(R.layout.dialog_server);
    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    // Cannot be closed by back or outside touches, so btnSetting is only re-enabled through the
    // two buttons.
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
    final EditText edtInput = (EditText) dialog.findViewById(R.id.dialog_server_edit);
    TextView titleText = (TextView) dialog.findViewById(R.id.dialog_server_title);
    Button sureBtn = (Button) dialog.findViewById(R.id.dialog_server_commit_btn);
    Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_server_cancel_btn);
    final Button timeBtn = (Button) dialog.findViewById(R.id.dialog_server_time);
    timeTextView = (TextView) dialog.findViewById(R.id.dialog_server_time_txt);
    titleText.setText("请输入服务器地址");

    // A stored address wins over the current CONFIG_URL unless it is blank or equals SERVER_URL.
    String serverStr = APPUtil.getUserDataStr(LoginActivity.this, "server_config");
    if (serverStr != null && !serverStr.trim().equals("")
        && !serverStr.trim().equals(ConfigInfo.SERVER_URL)) {
      ConfigInfo.CONFIG_URL = serverStr;
    }

    edtInput.setText(ConfigInfo.CONFIG_URL.trim());

    // Zero or negative means no time to show, which is the case when opened from the settings
    // button.
    if (timeLg > 0) {
      timeTextView.setText(FormatUtil.longToStr2(timeLg));
    } else {
      timeTextView.setText("");
    }
    // The time button is hidden every time the dialog opens.
    timeBtn.setVisibility(View.GONE);

    // Editing is pointless offline, because saving triggers a network request.
    if (MyApplication.getInstance().checkNetworkConnection()) {
      edtInput.setEnabled(true);
    } else {
      edtInput.setEnabled(false);
    }


    sureBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The dialog closes and btnSetting is re-enabled before validation, so a bad address needs
        // another tap on settings.
        dialog.dismiss();
        btnSetting.setEnabled(true);

        if (!isApi(edtInput.getText().toString())) {
          Toast.makeText(LoginActivity.this, "请输入正确的服务器地址", Toast.LENGTH_LONG).show();
        } else {
          // CONFIG_URL is changed and saved only when a request can follow at once, so an offline
          // tap leaves the old address in place.
          if (MyApplication.getInstance().checkNetworkConnection()) {
            ConfigInfo.CONFIG_URL = edtInput.getText().toString();
            setTitle(edtInput.getText());
            APPUtil.setUserPreferences(LoginActivity.this, "server_config", ConfigInfo.CONFIG_URL);
            requestServiceConfigInfo();
          } else {
            MyToastInfo.ShowToast(LoginActivity.this, "您目前处于离线状态，请连网再请求数据");
          }
        }
      }
    });

    cancelBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
        btnSetting.setEnabled(true);
      }
    });

    timeBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Type 2 asks the server to change its time; the button hides after a request is sent.
        if (MyApplication.getInstance().checkNetworkConnection()) {
          changeTimeByVolley(2);
          timeBtn.setVisibility(View.GONE);
        } else {
          MyToastInfo.ShowToast(LoginActivity.this, "请联网后，再更改服务器时间");
        }
      }
    });
  }

  public static boolean isApi(String str) {
    if (TextUtils.isEmpty(str)) {
      return false;
    }
    return str.startsWith("http://") || str.startsWith("https://");
  }

  /**
   * Two back presses within 3000 ms end the whole process with System.exit instead of just
   * finishing this activity.
   */
  @Override
  public void onBackPressed() {
    // With firstTime at 0 or older than 3 s, this press only records the time and shows the hint.
    if (System.currentTimeMillis() - firstTime < 3000) {
      System.exit(0);
    } else {
      firstTime = System.currentTimeMillis();
      MyToastInfo.ShowToast(this, R.string.press_again_backrun);
    }
  }

  /**
   * Closes any open download dialog and drops the update manager and its callback.
   */
  @Override
  protected void onDestroy() {

    super.onDestroy();
    LogDebugger.info("LoginActivity onDestroy()");

    if (updateDialog != null && updateDialog.isShowing()) {
      updateDialog.dismiss();
    }
    if (appUpdateCb != null) {
      appUpdateCb = null;
    }

    if (updateMan != null) {
      updateMan = null;
    }
  }


  @Override
  protected void onStop() {

    super.onStop();
  }

  /**
   * Posts a message whose obj carries text; the handler cases shown do not read obj.
   */
  private void showDialogMessage(int what, String text) {
    Message msg = new Message();
    msg.what = what;
    msg.obj = text;
    handler.sendMessage(msg);
  }

  /**
   * Created during construction on the main thread, so messages sent from Volley callbacks or the
   * AsyncTask's background thread are handled on the UI thread.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Messages that arrive after the activity starts finishing are dropped, so no dialogs or
      // screen switches run on a closing screen.
      if (LoginActivity.this == null || LoginActivity.this.isFinishing()) {
        return;
      }

      switch (msg.what) {
        case SHOW_DIALOG:
          if (LoginActivity.this == null || LoginActivity.this.isFinishing()) {
            return;
          }
          if (pdialog != null && !pdialog.isShowing()) {
            pdialog.show();
          }
          break;
        case DISMISS_DIALOG:
          if (LoginActivity.this == null || LoginActivity.this.isFinishing()) {
            return;
          }
          if (pdialog != null && pdialog.isShowing()) {
            pdialog.dismiss();
          }
          break;
        // Reached after an "actived" login reply. The progress dialog is closed first, then
        // teachers or students are routed.
        case LOGINSUCCESS:
          handler.sendEmptyMessage(DISMISS_DIALOG);
          // A teacher goes to MainActivity only when a session id is present; otherwise nothing
          // more happens.
          if (MyApplication.isTeacher) {

            if (MyApplication.getInstance().getUserData().getSessionId() != null) {
              MyApplication.isDismiss = true;
              SwitchActivity(1, null, null);
            }
          } else {

            // A null or empty class list gets no branch, so the user stays on this screen.
            if (MyApplication.getInstance().getUserClass() != null) {
              // With more than one class the user must pick one; the picker then switches through
              // INT_SWITCH_ACTICITY to SMainActivity, not through SwitchActivity.
              if (MyApplication.getInstance().getUserClass().size() > 1) {

                // 选班
                selectClassDialog();
              } else if (MyApplication.getInstance().getUserClass().size() == 1) {

                // With exactly one class it is stored as current without asking, before the
                // identity check; only "student" continues to MainActivity.
                String identity = MyApplication.getInstance().getUserClass().get(0).getSelf() == null ? null
                    : MyApplication.getInstance().getUserClass().get(0).getSelf().getIdentity();// 学生身份
                APPUtil.setUserPreferences(LoginActivity.this, "cid", MyApplication.getInstance()
                    .getUserClass().get(0).getCid());
                APPUtil.setUserIntPreferences(LoginActivity.this, "grade", MyApplication
                    .getInstance().getUserClass().get(0).getGrade());
                APPUtil.setUserPreferences(LoginActivity.this, "sname", MyApplication.getInstance()
                    .getUserClass().get(0).getSname());
                APPUtil.setUserPreferences(LoginActivity.this, "sclass", MyApplication.getInstance()
                    .getUserClass().get(0).getCname());
                // 仅学生身份可以登录
                if (!TextUtils.isEmpty(identity) && identity.equals("student")) {
                  MyApplication.isDismiss = true;
                  SwitchActivity(1, null, null);
                } else {
                  MyToastInfo.ShowToast(LoginActivity.this, "请使用学生账号登录!");

                }
              }
            }
          }

          break;
        case LOGINFAIL:
          MyToastInfo.ShowToast(LoginActivity.this, "登录失败，请查看网络");
          handler.sendEmptyMessage(DISMISS_DIALOG);
          break;

        case INT_CHECK_USER_INFO_FAILED:
          MyToastInfo.ShowToast(LoginActivity.this, "用户名或密码错误！");
          handler.sendEmptyMessage(DISMISS_DIALOG);
          break;

        case INT_CHECK_USER_INFO_NETWORK_ERROR:
          MyToastInfo.ShowToast(LoginActivity.this, "网络异常，无法获取学生信息，请检查网络！");
          handler.sendEmptyMessage(DISMISS_DIALOG);
          break;
        case INT_GET_USER_CLASS_FAILED:
          MyToastInfo.ShowToast(LoginActivity.this, "用户名不正确");
          handler.sendEmptyMessage(DISMISS_DIALOG);
          break;
        // Reports the failure, then carries on with the normal success routing anyway.
        case INT_GET_USER_SETTING_FAILED:
          MyToastInfo.ShowToast(LoginActivity.this, "获取学生设置失败!");
          handler.sendEmptyMessage(LOGINSUCCESS);
          break;
        // Chooses the student or teacher main screen from MyApplication.isTeacher; used by offline
        // login and the class picker.
        case INT_SWITCH_ACTICITY:

          MyApplication.isDismiss = true;

          Intent it = new Intent();

          System.out.println("MyApplication.isTeacher:" + MyApplication.isTeacher);
          if (!MyApplication.isTeacher) {
            it.setClass(LoginActivity.this, SMainActivity.class);


          } else {

            it.setClass(LoginActivity.this, TMainActivity.class);
          }
          startActivity(it);
          overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
          break;
        case INT_TIME_OUT:
          MyToastInfo.ShowToast(LoginActivity.this, "连接超时！");
          handler.sendEmptyMessage(DISMISS_DIALOG);
          break;
        // Sent only after configuration is applied, so the update check has DOWNLOAD_URL and
        // apk_version to work with.
        case INT_SERVICE_CONFIG:

          if (MyApplication.getInstance().checkNetworkConnection()) {
            checkApkVersion();
          }


          break;

        case INT_SERVICE_CONFIG_FAILED:
          MyToastInfo.ShowToast(LoginActivity.this, "网络异常，无法获取服务器配置信息，请检查网络！");
          handler.sendEmptyMessage(DISMISS_DIALOG);
          break;
      }

    }
  };

  // 在正常的状态下，请求服务器的配置信息
  private void requestServiceConfigInfo() {

    // 联网时查询服务器的配置信息，离线时读取本地缓存
    if (MyApplication.getInstance().checkNetworkConnection()) {
      // 优先读取本地的
      String serverStr = APPUtil.getUserDataStr(LoginActivity.this, "server_config");

      // Online, configuration is fetched from CONFIG_URL and then cached in server.txt; offline,
      // that cached text is parsed instead. A saved address overrides CONFIG_URL unless it is
      // blank or equals SERVER_URL.
      if (serverStr != null && !serverStr.trim().equals("")
          && !serverStr.trim().equals(ConfigInfo.SERVER_URL)) {
        ConfigInfo.CONFIG_URL = serverStr;
      }

      // Only the online path shows the progress dialog; the offline path parses the cache without
      // it.
      handler.sendEmptyMessage(SHOW_DIALOG);
      VolleyStringUtil jsonRequest =
          new VolleyStringUtil(ConfigInfo.CONFIG_URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
              System.out.println("response=" + response);

              // A reply that fails to parse as a list leaves isSuccess false, so the next login
              // click tries again.
              List<ServerProfile> serverProfiles =
                  JsonUtils.createJsonToListBean(response.toString(), ServerProfile.class);
              // Configuration is applied before the update check is posted, since that check
              // relies on the values handleConfigInfo sets.
              if (serverProfiles != null) {
                // 服务器连接成功
                isSuccess = true;
                handleConfigInfo(serverProfiles);

                // The raw reply is cached so the offline branch below can apply the same
                // configuration later.
                String rootPath = GlobalPar.getRoot() + "server.txt";

                FileCache.putStr(rootPath, response.toString());
                handler.sendEmptyMessage(INT_SERVICE_CONFIG);
              }

              handler.sendEmptyMessage(DISMISS_DIALOG);
            }
          }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

              System.out.println("sorry,Error");
              // Timeouts and other failures produce different toasts; both then close the progress
              // dialog.
              if (error instanceof TimeoutError) {
                handler.sendEmptyMessage(INT_TIME_OUT);

              } else {
                handler.sendEmptyMessage(INT_SERVICE_CONFIG_FAILED);


              }
              handler.sendEmptyMessage(DISMISS_DIALOG);
            }
          });

      MyApplication.getInstance().getRequestQueue().add(jsonRequest);
    } else {

      // Offline, nothing is shown when the cache is missing or blank; isSuccess simply stays
      // false.
      String rootPath = GlobalPar.getRoot() + "server.txt";
      String response = FileCache.getFile(rootPath);
      if (response != null && !response.trim().equals("")) {
        List<ServerProfile> serverProfiles =
            JsonUtils.createJsonToListBean(response.toString(), ServerProfile.class);
        if (serverProfiles != null) {
          // 服务器连接成功
          isSuccess = true;
          handleConfigInfo(serverProfiles);
          handler.sendEmptyMessage(INT_SERVICE_CONFIG);
        }
      }
    }

  }

  // 登录测试，（只获取登录信息）
  private void LoginJSONByVolley() {

    // Sends the credentials and routes on the reply: a "code" field means rejected credentials,
    // and otherwise the user's identity and account status pick the next screen.
    showDialogMessage(SHOW_DIALOG, getResources().getString(R.string.verify_username_password));

    // The form carries appKey, version, method name, userName and password, all trimmed, with the
    // signature added last.
    Map<String, String> form = new HashMap<String, String>();
    form.put("appKey", "YOUR_APP_KEY");
    form.put("v", ConfigInfo.apk_version_v);
    form.put("method", ConfigInfo.getLogonMethod());
    form.put("userName", nameString.trim());
    form.put("password", psdString.trim());
    // The signature is computed before "sign" is put, so it never covers itself; the list naming
    // "password" goes to SignUtils.sign along with the secret.
    String sign =
        SignUtils.sign(form, Arrays.asList(new String[] {"password"}), "YOUR_APP_SECRET");
    form.put("sign", sign);

    // The request goes to SERVER_URL, which handleConfigInfo set from the "rest_url" entry.
    VolleyUtil jsonRequest = new VolleyUtil(ConfigInfo.SERVER_URL, new Response.Listener<JSONObject>() {

      @Override
      public void onResponse(JSONObject response) {
        System.out.println("response==" + response);

        // Any reply with a "code" key counts as wrong username or password, whatever its value.
        if (getErrorCode(response)) {
          // 密码校验，用户名密码不正确

          handler.sendEmptyMessage(INT_CHECK_USER_INFO_FAILED);

        } else {

          // The raw reply is cached in userdata.txt only when it parses as UserData.
          final UserData userData =
              JsonUtils.createJsonBean(response.toString(), UserData.class);

          if (userData != null) {

            String rootPath = GlobalPar.getRoot() + "userdata.txt";

            FileCache.putStr(rootPath, response.toString());

            // The identity check reads the user data held by MyApplication, not the local
            // userData; a missing user or identity is reported as a bad user name.
            if (MyApplication.getInstance().getUserData().getUser() != null) {
              // 检查用户的身份
              if (MyApplication.getInstance().getUserData().getUser().getIdentity() != null) {

                if (MyApplication.getInstance().getUserData().getUser().getIdentity()
                    .contains("teacher")) {
                  MyApplication.isTeacher = true;

                } else {
                  MyApplication.isTeacher = false;
                }
                // Identity containing "teacher" marks a teacher; the flag is saved so offline
                // logins can pick the right main screen.
                APPUtil.saveUserDataBoolean(LoginActivity.this, "teacherType",
                    MyApplication.isTeacher);

                // "not_active" opens UserInfoActivity with the role and password to finish the
                // profile.
                if (userData.getStatus() != null && userData.getStatus().trim().equals("not_active")) {
                  if (MyApplication.isTeacher) {

                    SwitchActivity(2, "teacher", psdString.trim());
                  } else {

                    SwitchActivity(2, "student", psdString.trim());

                  }

                }

                else if (userData.getStatus() != null
                    && userData.getStatus().trim().equals("in_audit")
                    || userData.getStatus() != null
                    && userData.getStatus().trim().equals("audit_fail")) {

                  // "in_audit" or "audit_fail" always open UserInfoActivity as teacher. && binds
                  // tighter than ||, so each status is tested with its own null check.
                  SwitchActivity(2, "teacher", psdString.trim());
                } else if (userData.getStatus() != null && userData.getStatus().trim().equals("actived")) {
                  // Only "actived" continues to LOGINSUCCESS; no message is sent for any other
                  // status.
                  handler.sendEmptyMessage(LOGINSUCCESS);

                }


              } else {
                handler.sendEmptyMessage(INT_GET_USER_CLASS_FAILED);
              }

            } else {
              handler.sendEmptyMessage(INT_GET_USER_CLASS_FAILED);
            }

          } else
            handler.sendEmptyMessage(INT_GET_USER_CLASS_FAILED);



        }

      }
    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {

        System.out.println("sorry,Error");

        // A timeout gives the timeout toast; any other failure gives the network error toast.
        if (error instanceof TimeoutError) {
          handler.sendEmptyMessage(INT_TIME_OUT);

        } else {
          handler.sendEmptyMessage(INT_CHECK_USER_INFO_NETWORK_ERROR);


        }

      }
    }, form);

    MyApplication.getInstance().getRequestQueue().add(jsonRequest);

  }

  // 处理服务器返回的配置信息
  private void handleConfigInfo(List<ServerProfile> serverProfiles) {
    // Copies each known key into ConfigInfo statics, and several are also saved as preferences;
    // unknown keys and "account_default_suffix" are skipped.
    if (serverProfiles != null) {

      for (ServerProfile item : serverProfiles) {
        if (item.getKey().equals("account_default_suffix")) {
          // 该配置项不处理

        } else if (item.getKey().equals("rest_url")) {
          // SERVER_URL is where login and time requests are sent, and it also stops a matching
          // saved address from overriding CONFIG_URL.
          ConfigInfo.SERVER_URL = item.getValue();
          APPUtil.setUserPreferences(this, "server_url", ConfigInfo.SERVER_URL);


        } else if (item.getKey().equals("socket_environment")) {
          // Only the exact value "test" turns on the test socket environment.
          if (item.getValue().equals("test")) {
            ConfigInfo.minaTestEnvironment = true;
          } else {
            ConfigInfo.minaTestEnvironment = false;
          }
        } else if (item.getKey().equals("socket_addr")) {
          ConfigInfo.minaFormalMsg = item.getValue();
        } else if (item.getKey().equals("socket_addr_test")) {
          ConfigInfo.minaTestMsg = item.getValue();
        } else if (item.getKey().equals("demo")) {
          ConfigInfo.DEMO = item.getValue();
        } else if (item.getKey().equals("resource_base_url")) {
          ConfigInfo.RESOURCE_BASE_URL = item.getValue();
          APPUtil.setUserPreferences(this, "resUrl", ConfigInfo.RESOURCE_BASE_URL);
        } else if (item.getKey().equals("kehou-phonehomework")) {
          // The key itself becomes APK_NAME and its value the app version used for the download
          // file name.
          ConfigInfo.APK_NAME = item.getKey();
          ConfigInfo.apk_version = item.getValue();
          APPUtil.setUserPreferences(this, "version", ConfigInfo.apk_version);
        } else if (item.getKey().equals("domain")) {
          ConfigInfo.UPLOAD_ANSWER = item.getValue() + "process/upload.do";
          APPUtil.setUserPreferences(this, "upload", ConfigInfo.UPLOAD_ANSWER);

        }
      }
      ConfigInfo.DOWNLOAD_URL = ConfigInfo.RESOURCE_BASE_URL + ConfigInfo.APK_NAME + "-" + ConfigInfo.apk_version + ".apk";

      // 连接服务器成功
      handler.sendEmptyMessage(DISMISS_DIALOG);
    } else {
      // For a null list a SHOW_DIALOG message is posted with the text in obj.
      String message = "数据获取失败";
      Message msg = new Message();
      msg.what = SHOW_DIALOG;
      msg.obj = message;
      handler.sendMessage(msg);
    }
  }

  /**
   * 获取错误代码
   */
  private boolean getErrorCode(JSONObject json) {
    // Checks only that a "code" key is present; its value is never read.
    boolean flag = false;
    try {
      if (json.has("code")) {
        flag = true;
      }
    } catch (Exception e) {

    }
    return flag;
  }

  /**
   * Every later resume re-fetches configuration when online, and each resume refreshes field
   * editability and re-enables the settings button.
   */
  @Override
  protected void onResume() {
    super.onResume();
    // isCreate skips the first resume, since onCreate already sent the request.
    if (!isCreate && MyApplication.getInstance().checkNetworkConnection()) {
      requestServiceConfigInfo();
    }
    btnSetting.setEnabled(true);
    // Runs on every resume, so going online clears the cached session and going offline locks the
    // fields.
    eidtAble();

    isCreate = false;
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * Calls MyApplication's reSet methods for cid, grade, sclass, sname, user class and user data.
   */
  private void resetData() {

    MyApplication.getInstance().reSetCid();
    MyApplication.getInstance().reSetGrade();
    MyApplication.getInstance().reSetSclass();
    MyApplication.getInstance().reSetSname();
    MyApplication.getInstance().reSetUserClass();
    MyApplication.getInstance().reSetUserData();
  }

  // 检测软件版本
  private void checkApkVersion() {
    // Only builds the UpdateManager with appUpdateCb; results come back through that callback.
    updateMan = new UpdateManager(this, appUpdateCb);
  }


  /**
   * Offers the update named in updateInfo next to curVersionStr. Updating opens the progress
   * dialog before the download starts, so progress has a bar to show on.
   */
  private void showAlertVersionDialog(CharSequence updateInfo) {
    final Dialog dialog = new Dialog(LoginActivity.this);
    dialog.setContentView(R.layout.dialog_all);
    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    dialog.show();

    TextView titleText = (TextView) dialog.findViewById(R.id.dialog_all_title);
    TextView messageText = (TextView) dialog.findViewById(R.id.dialog_all_message);
    titleText.setText("课后作业学生端版本更新");
    messageText.setText("当前学生端版本为：" + curVersionStr + "，发现最新版本为：" + updateInfo + "，请问是否需要更新");

    Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
    Button positiveBtn = (Button) dialog.findViewById(R.id.dialog_all_positive);
    cancelBtn.setText("忽略");
    positiveBtn.setText("更新");
    cancelBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();

      }
    });

    positiveBtn.setOnClickListener(new View.OnClickListener() {



      @Override
      public void onClick(View v) {
        dialog.dismiss();
        showProgressbarDialog();
        updateMan.downloadPackage();

      }
    });
  }

  /**
   * Creates the download dialog and keeps it in updateDialog and bar, which the download callbacks
   * and the retry dialog reuse.
   */
  private void showProgressbarDialog() {

    updateDialog = new Dialog(LoginActivity.this);
    updateDialog.setContentView(R.layout.dialog_progressbar);
    updateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    updateDialog.show();

    TextView dialogtitleText = (TextView) updateDialog.findViewById(R.id.dialog_progressbar_title);
    bar = (ProgressBar) updateDialog.findViewById(R.id.dialog_progressbar_bar);
    dialogtitleText.setText("正在下载课后学生端最新版本");

    Button cancelBtn = (Button) updateDialog.findViewById(R.id.dialog_progressbar_cancel_btn);

    cancelBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Cancel both closes the dialog and stops the download.
        updateDialog.dismiss();
        if (updateMan != null)
          updateMan.cancelDownload();

      }
    });

    // Any dismissal, including the one in downloadCompleted, calls cancelDownload while updateMan
    // is set.
    updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        if (updateMan != null)
          updateMan.cancelDownload();

      }
    });

  }

  /**
   * Shown when a download fails; retrying reuses the progress dialog from showProgressbarDialog.
   */
  private void showAlertVersionDialog2() {
    final Dialog dialog = new Dialog(LoginActivity.this);
    dialog.setContentView(R.layout.dialog_all);
    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    dialog.show();

    TextView titleText = (TextView) dialog.findViewById(R.id.dialog_all_title);
    TextView messageText = (TextView) dialog.findViewById(R.id.dialog_all_message);
    titleText.setText(getResources().getText(R.string.dialog_error_title));
    messageText.setText(getResources().getText(R.string.dialog_downfailed_msg));

    Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
    Button positiveBtn = (Button) dialog.findViewById(R.id.dialog_all_positive);
    cancelBtn.setText("忽略");
    positiveBtn.setText("重新更新");
    cancelBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();

      }
    });

    positiveBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();

        // The bar is reset to 0 and the old dialog is shown again only when it exists and is
        // hidden.
        if (updateDialog != null && !updateDialog.isShowing()) {
          bar.setProgress(0);
          updateDialog.show();
        }

        // The download runs only when external storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
          updateMan.downloadPackage();
        } else {
          MyToastInfo.ShowToast(LoginActivity.this, "没有sd卡，无法下载");
        }
      }
    });
  }

  /**
   * Online, the cached session is cleared and the fields enabled; offline, the fields are locked
   * and the cached data is kept for offline login.
   */
  public void eidtAble() {
    if (MyApplication.getInstance().checkNetworkConnection()) {

      resetData();
      accountEditText.setEnabled(true);
      passwordEditText.setEnabled(true);
    } else {
      accountEditText.setEnabled(false);
      passwordEditText.setEnabled(false);
    }

  }

  // 请求服务器时间接口
  private void changeTimeByVolley(final int type) {

    // Requests the server time with method "update.linux_time". Type 2 shows the returned time;
    // any other type reopens the server dialog with it.
    handler.sendEmptyMessage(SHOW_DIALOG);
    Map<String, String> form = new HashMap<String, String>();
    form.put("appKey", "YOUR_APP_KEY");
    form.put("v", ConfigInfo.apk_version_v);
    form.put("method", "update.linux_time");
    form.put("type", "" + type);
    // No field list is passed when signing this form; "sign" is added after signing.
    String sign = SignUtils.sign(form, null, "YOUR_APP_SECRET");
    form.put("sign", sign);
    System.out.println("form:" + form);
    VolleyLongUtil jsonRequest =
        new VolleyLongUtil(ConfigInfo.SERVER_URL, new Response.Listener<Long>() {

          @Override
          public void onResponse(Long response) {

            handler.sendEmptyMessage(DISMISS_DIALOG);
            System.out.println("response:" + response);

            // Type 2 updates the time label of the dialog that is already open, if any, and toasts
            // the new time.
            if (type == 2) {
              if (timeTextView != null) {
                timeTextView.setText(FormatUtil.longToStr2(response));
              }
              MyToastInfo.ShowToast(LoginActivity.this, "服务器时间已更改，请不要重复点击\n当前服务器时间："
                  + FormatUtil.longToStr(response));
            } else {

              showDialog_Layout(response);

            }

          }
        }, new Response.ErrorListener() {

          // 出错回调
          @Override
          public void onErrorResponse(VolleyError error) {
            System.out.println("sorry,Error");
            handler.sendEmptyMessage(DISMISS_DIALOG);
            MyToastInfo.ShowToast(LoginActivity.this, "网络异常，无法获取数据");
            // Type 1 reopens the server dialog without a time, and btnSetting is enabled again on
            // any error.
            if (type == 1) {
              showDialog_Layout(0);

            }
            btnSetting.setEnabled(true);


          }
        }, form);

    MyApplication.getInstance().getRequestQueue().add(jsonRequest);
  }

  /**
   * Type 1 opens MainActivity; any other type opens UserInfoActivity with role and password
   * extras.
   */
  private void SwitchActivity(int type, String role, String password) {

    if (type == 1) {
      Intent ii = new Intent(LoginActivity.this, MainActivity.class);
      startActivity(ii);
      overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

    } else {

      Intent ii = new Intent(LoginActivity.this, UserInfoActivity.class);
      ii.putExtra("role", role);
      ii.putExtra("password", password);
      startActivity(ii);
      overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

    }

  }

  // 向上弹出显示动画
  private void showView(View view) {
    // Animates only on a real change from INVISIBLE; the animation is created once and reused.
    if (view.getVisibility() == View.INVISIBLE) {
      if (showTranslate == null) {
        showTranslate = AnimationUtil.getNameShowTranslate();
      }
      view.startAnimation(showTranslate);
      view.setVisibility(View.VISIBLE);
    }
  }

  // 向下收缩隐藏动画
  private void hideView(View view) {
    // Animates only on a real change from VISIBLE, and INVISIBLE keeps the view's layout space.
    if (view.getVisibility() == View.VISIBLE) {
      if (hideTranslate == null) {
        hideTranslate = AnimationUtil.getNameHideTranslate();
      }
      view.startAnimation(hideTranslate);
      view.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * 新版本首次启动时弹出版本说明，关闭后记录该版本号
   */
  private void showTipsDialog(final String version) {
    // Cannot be closed by back or outside touch, and the version is saved only through its button,
    // so the notes come back on each launch until that button is pressed.
    final Dialog dialog = new Dialog(LoginActivity.this);
    dialog.setContentView(R.layout.dialog_tips);
    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();

    TextView messageText = (TextView) dialog.findViewById(R.id.dialog_tips_message);
    messageText
        .setText("本次版本为2.7.9.1，针对上一版本产生的问题，现做如下修改：" + "\n1、修改部分UI界面上显示的问题。" + "\n2、新增教师创建班级功能。"
            + "\n3、新增邀请老师功能。" + "\n4、新增邀请学生功能。" + "\n5、整体性能调优。");
    Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_tips_cancel);
    cancelBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
        // Saving the shown version makes the next compareVersion check stop showing these notes.
        APPUtil.setUserPreferences(LoginActivity.this, "versions", version);
      }
    });
  }

  /**
   * Runs the login request off the UI thread while keeping the login button from taking more
   * clicks.
   */
  class LoginOnClicTask extends AsyncTask<Void, Void, String> {

    @Override
    protected void onPreExecute() {
      // Removing the click listener blocks duplicate logins while the task runs; the soft keyboard
      // is also hidden.
      mLoginButton.setOnClickListener(null);
      LoginActivity.this.getWindow().setSoftInputMode(
          WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected String doInBackground(Void... params) {
      String data = "";

      // LoginJSONByVolley only queues a Volley request, so this returns before the server replies
      // and the reply is handled through handler.
      LoginJSONByVolley();
      return data;
    }

    @Override
    protected void onPostExecute(String data) {
      Log.d("charge", data);
      // Re-enables the login button once the request is queued, possibly before any reply arrives.
      mLoginButton.setOnClickListener(LoginActivity.this);
    }
  }


}
