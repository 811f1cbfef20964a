/*
 * Handles the SMS verification step of registration: it checks that the typed code is six digits,
 * then sends a signed request through Volley with the phone number held by RegisterActivity. A
 * reply code of "0" moves the activity to the next fragment. Any other reply shows the server
 * message, and a network failure shows an error tip. The progress dialog is shown and hidden
 * through messages to a Handler. A layout listener moves the form up when the visible window
 * shrinks, and setTime/finishTime let the caller swap the back button for a countdown label.
 */
package com.torlaria.afterclass.fragment.register;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.register.RegisterActivity;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyUtil;
import com.torlaria.afterclass.view.CustomProgressDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证码注册组件
 *
 */
public class CodeFragment extends Fragment implements View.OnClickListener {

    /**
     * Created lazily on the first SHOW_DIALOG and reused after that; onDestroy dismisses it and
     * clears it.
     */
    private CustomProgressDialog pdialog = null;
    private ImageButton leftBtn = null;//返回按钮
    private ImageButton rightBtn = null;//下一步按钮
    private ImageView centerImg = null;//标示图标
    private EditText contentEdit = null;//验证码输入框
    private RelativeLayout mainLayout = null;//整个的Layout
    /**
     * Hidden by default here; setTime shows it in place of leftBtn and finishTime swaps them back.
     */
    private Button leftTextBtn = null;//计时器按钮，用于显示计时器

    /**
     * The whole input must be exactly six ASCII digits, so "012345" passes while "12345",
     * "1234567" and "12 345" fail.
     */
    private final String codeReg = "^[0-9]{6}$";//验证码的正则表达式信息
    private TextView tips = null;//文字提示信息
    /**
     * The handler checks this reference and drops messages once it is null (after onDestroy) or
     * the activity is finishing.
     */
    private Activity activity = null;

    //标记信息
    private final int SHOW_DIALOG = 0;
    private final int DISMISS_DIALOG = 1;
    /**
     * The handler treats both of these the same way: it shows a toast and then queues
     * DISMISS_DIALOG.
     */
    private final int INT_GET_INFO_FAILED = 2;
    private final int INT_TIME_OUT = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.activity_register_fragment_code, container, false);
        activity = getActivity();

        LayoutInflater.from(getActivity());

        // initview must run first, because the listeners added next read mainLayout, contentEdit
        // and tips, which it assigns.
        initview(view);
        addListener();
        return view;
    }

    private void addListener() {
        // Runs on every layout pass and compares the root view height with the window's visible
        // display frame to detect a shrunken window, such as one with the soft keyboard open.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int heightDiffRoot = mainLayout.getRootView().getHeight() - mainLayout.getHeight();

                        Rect r = new Rect();
                        CodeFragment.this.mainLayout.getWindowVisibleDisplayFrame(r);
                        int screenHeight = mainLayout.getRootView().getHeight();
                        // Example: root height 1920 with visible frame top 72 and bottom 1100
                        // gives 1920 - 1028 = 892.
                        int heightDifference = screenHeight - (r.bottom - r.top);

                        if (heightDifference != 0) {
                            // Integer division moves the layout up by a seventh of the hidden
                            // height, so 892 / 7 = 127 gives a translation of -127.
                            mainLayout.setTranslationY(-(heightDifference / 7));
                        } else {
                            // Resets only when the visible frame height equals the full root
                            // height exactly.
                            mainLayout.setTranslationY(0);
                        }

                    }
                });
        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Clears any validation or server message as soon as the user edits the code.
                tips.setText("");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        System.out.println("onActivityCreated");
        activity = getActivity();

    }

    /**
     * 页面组件初始化
     *
     * @param view
     */
    private void initview(View view) {

        leftBtn = (ImageButton) view
                .findViewById(R.id.activity_register_code_left_btn);
        rightBtn = (ImageButton) view
                .findViewById(R.id.activity_register_code_right_btn);
        contentEdit = (EditText) view
                .findViewById(R.id.activity_register_code_content);
        mainLayout = (RelativeLayout) view.findViewById(R.id.register_main_code_layout);
        leftTextBtn = (Button) view.findViewById(R.id.activity_register_code_left_text);
        tips = (TextView) view.findViewById(R.id.activity_register_code_tips);
        centerImg = (ImageView) view.findViewById(R.id.activity_register_code_img_center);

        // The role from the host activity picks the icon. A null role keeps the layout default,
        // and any trimmed value other than "student" or "teacher" gets the family icon. The cast
        // requires the host to be RegisterActivity.
        if (((RegisterActivity) getActivity()).getRole() != null) {

            if (((RegisterActivity) getActivity()).getRole().trim().equals("student")) {
                centerImg.setImageResource(R.drawable.student_selected);
            } else if (((RegisterActivity) getActivity()).getRole().trim().equals("teacher")) {
                centerImg.setImageResource(R.drawable.teacher_selected);
            } else {
                centerImg.setImageResource(R.drawable.family_selected);
            }

        }

        // This initial hint is later replaced by validation or server messages and cleared on
        // typing.
        tips.setText("验证码将在1~3分钟内发送至您的手机");

        // Both buttons share this fragment as listener, and onClick tells them apart by reference
        // identity.
        rightBtn.setOnClickListener(this);
        leftBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        if (v == leftBtn) {
            ((RegisterActivity) getActivity()).ChangeFragment(1, 2);
        } else if (v == rightBtn) {
            String editContent = contentEdit.getText().toString();
            // Empty input only sets a tip and sends no request.
            if (editContent == null || editContent.equals("")) {
                tips.setText("请输入验证码");

            } else {
                if (Pattern.matches(codeReg, editContent)) {
                    // Detaching the listener blocks repeat taps while the request is in flight;
                    // the success, parse-failure and error paths each attach it again.
                    rightBtn.setOnClickListener(null);
                    CheckEmsJSONByVolley(editContent);

                } else {
                    tips.setText("请输入6位验证码");
                }
            }
        }
    }

    /**
     * Volley网络请求框架
     *
     * @param code 验证码
     */

    private void CheckEmsJSONByVolley(String code) {

        // The dialog is shown through a handler message, so it runs on the handler's looper
        // thread.
        handler.sendEmptyMessage(SHOW_DIALOG);

        // The same map is signed and then passed to VolleyUtil as the request parameters.
        Map<String, String> m = new HashMap<String, String>();
        m.put("appKey", "YOUR_APP_KEY");
        m.put("v", ConfigInfo.apk_version_v);
        m.put("method", ConfigInfo.checkSmSCode());
        m.put("code", code);
        m.put("mobile", ((RegisterActivity) getActivity()).getPhone());
        String sign = null;
        // The signature is computed over the entries present before "sign" is added, so the
        // signature never covers itself.
        sign = SignUtils.sign(m, Arrays.asList("password"), "YOUR_APP_SECRET");
        m.put("sign", sign);
        System.out.println(m);
        VolleyUtil jsonRequest = new VolleyUtil(ConfigInfo.SERVER_URL,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        System.out.println("response==" + response);
                        // The dialog is dismissed and the button restored before parsing, so both
                        // happen even when the reply lacks a "code" field.
                        handler.sendEmptyMessage(DISMISS_DIALOG);
                        if (rightBtn != null) {
                            rightBtn.setOnClickListener(CodeFragment.this);
                        }
                        if (response != null) {
                            if (response.has("code")) {
                                try {
                                    String value = response.getString("code");
                                    // Only a trimmed "0" counts as success; every other value
                                    // falls through to the message branch.
                                    if (value != null && value.trim().equals("0")) {
                                        // Skips the fragment switch if the fragment has been
                                        // detached before the reply arrives.
                                        if (getActivity() != null) {
                                            ((RegisterActivity) getActivity()).ChangeFragment(3, 1);
                                        }

                                    } else {
                                        // A missing or blank "msg" leaves the current tip
                                        // unchanged.
                                        if (response.has("msg")) {
                                            String msg = response.getString("msg");
                                            if (msg != null && msg.trim().length() > 0) {
                                                tips.setText(msg);
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A malformed reply is only printed; the finally block still
                                    // attaches the button listener again.
                                    e.printStackTrace();
                                } finally {
                                    if (rightBtn != null) {
                                        rightBtn.setOnClickListener(CodeFragment.this);
                                    }
                                }
                            }
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        System.out.println("sorry,Error");
                        // Every Volley failure, including a timeout after the retry, ends here
                        // with one generic tip, a restored button and a dismissed dialog.
                        tips.setText("网络或者服务器异常，无法发送请求");
                        if (rightBtn != null) {
                            rightBtn.setOnClickListener(CodeFragment.this);
                        }
                        handler.sendEmptyMessage(DISMISS_DIALOG);

                    }
                }, m);
        // Volley's default policy gives a 5000 ms first timeout and one retry; the multiplier 1.0
        // raises the retry timeout to 5000 + 5000 × 1.0 = 10000 ms.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        // The request goes to the application-wide queue, so it is not tied to this fragment's
        // lifecycle.
        MyApplication.getInstance().getRequestQueue().add(jsonRequest);
    }

    /**
     * Constructed without a Looper, so it binds to the looper of the thread that creates the
     * fragment.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Drops every message once onDestroy has cleared activity or the activity is
            // finishing, which keeps dialogs off a dead window.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case SHOW_DIALOG:
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    // The dialog cannot be cancelled by touch or the back key, so it stays up
                    // until a response or error dismisses it.
                    if (pdialog == null) {
                        pdialog = new CustomProgressDialog(activity);
                        pdialog.setCanceledOnTouchOutside(false);
                        pdialog.setCancelable(false);
                    }
                    // The isShowing check makes repeated SHOW_DIALOG messages harmless.
                    if (pdialog != null && !pdialog.isShowing()) {
                        pdialog.show();
                    }
                    break;
                case DISMISS_DIALOG:
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    if (pdialog != null && pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                    break;

                case INT_GET_INFO_FAILED:
                    MyToastInfo.ShowToast(activity, "无法获取数据");
                    // Closes the dialog through the queue instead of dismissing it directly, so
                    // the same activity checks apply.
                    handler.sendEmptyMessage(DISMISS_DIALOG);
                    break;
                case INT_TIME_OUT:
                    MyToastInfo.ShowToast(activity, "连接超时！");
                    handler.sendEmptyMessage(DISMISS_DIALOG);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Dismissing here keeps a showing dialog from outliving the fragment, and clearing
        // activity turns any later handler messages into no-ops.
        if (pdialog != null && pdialog.isShowing()) {
            pdialog.dismiss();
        }
        pdialog = null;
        rightBtn = null;
        contentEdit = null;
        activity = null;
    }

    /**
     * Each call overwrites the label with the raw value, with no formatting, and keeps the back
     * button hidden.
     */
    public void setTime(long time) {
        leftTextBtn.setVisibility(View.VISIBLE);
        leftBtn.setVisibility(View.GONE);
        leftTextBtn.setText("" + time);
    }

    /**
     * Restores the back button and hides the countdown label.
     */
    public void finishTime() {
        leftTextBtn.setVisibility(View.GONE);
        leftBtn.setVisibility(View.VISIBLE);
    }

}
