/*
 * Shows one list page of a school admin screen and loads its rows from the server. update checks
 * the network and calls GetSchoolInfoJSONByVolley, which sends a signed form whose type depends on
 * the page position; the parsed SchoolData goes to setData, which fills the list or the empty
 * view. setData also stores the subject list, which selectSubjectDialog needs before it opens. A
 * pick in that dialog goes to selectedSubjectJSONByVolley, which on success rewrites the matching
 * adapter row and the cached user data. Every request routes its progress dialog and failure
 * toasts through one Handler, which ignores messages once the stored activity is finishing.
 */
package com.torlaria.afterclass.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.adminschool.SchoolActivity;
import com.torlaria.afterclass.adapter.SchoolTeacherAdapter;
import com.torlaria.afterclass.adapter.SclassAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.SchoolData;
import com.torlaria.afterclass.model.User;
import com.torlaria.afterclass.model.UserData;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyBooleanUtil;
import com.torlaria.afterclass.network.VolleyStringUtil;
import com.torlaria.afterclass.util.FileCache;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.CustomProgressDialog;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One page of the school screen; the same class serves each page type, which is chosen by the
 * position passed to update and setData.
 */
public class SchoolInstanceFragment extends Fragment {
    private PtrClassicFrameLayout mPtrFrame;
    /**
     * Created lazily by the handler on the first SHOW_DIALOG and reused by every later request.
     */
    private CustomProgressDialog pdialog = null;
    private ListView schoolListView = null;
    /**
     * Built on the first setData that has rows; later calls pass new rows through changeData
     * instead of building a new adapter.
     */
    private SchoolTeacherAdapter teacherAdapter = null;
    private TextView emptyView = null;
    private TextView notifyTextView = null;
    /**
     * Each entry is split on "_" into an id and a display name by selectSubjectDialog; setData
     * replaces the list on every call.
     */
    private List<String> subjectList = null; // 选择学科所需要的数据

    /**
     * Stores the page index in the arguments bundle under "position" so the fragment manager can
     * recreate the fragment with it.
     */
    public static SchoolInstanceFragment getFragmentInstance(int Position) {
        SchoolInstanceFragment f = new SchoolInstanceFragment();
        Bundle args = new Bundle();
        args.putInt("position", Position);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.activity_shcool_fragment_layout,
                container, false);
        // Kept in a field so the handler can check whether the activity is finishing before it
        // touches dialogs or toasts.
        activity = getActivity();
        LayoutInflater.from(getActivity());
        initview(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        System.out.println("onActivityCreated");
        activity = getActivity();
    }

    /**
     * Must run before setData or update, because both use these two views without a null check.
     */
    private void initview(View view) {
        schoolListView = (ListView) view
                .findViewById(R.id.activity_school_listview);
        emptyView = (TextView) view.findViewById(R.id.activity_school_empty);
    }

    /**
     * 给对应的fragment设置数据
     *
     * @param position
     * @param data
     */
    protected void setData(int position, SchoolData data) {
        // A response can arrive after the host activity has closed; returning here keeps the code
        // from touching views that are gone.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Taken from the latest response, so the subject dialog always lists what the server sent
        // last.
        subjectList = data.getSubjects();
        schoolListView.setVisibility(View.VISIBLE);
        if (0 == position) {
            emptyView.setText("没有布置的作业");
        } else if (1 == position) {
            emptyView.setText("没有需要批改的作业");
        }
        // A null or empty list hides the ListView and shows the generic empty message; for
        // example, a response with zero rows ends with only the empty view visible.
        if (data.getDataList() != null && data.getDataList().size() > 0) {
            schoolListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            schoolListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("暂时没有数据");
        }
        // The adapter is only created or updated when there are rows; it receives the position so
        // rows can be drawn for that page type.
        if (schoolListView.getVisibility() == View.VISIBLE) {
            if (teacherAdapter == null) {
                teacherAdapter = new SchoolTeacherAdapter(this, position,
                        getActivity(), data.getDataList());
                schoolListView.setAdapter(teacherAdapter);
            } else {
                teacherAdapter.changeData(position, data.getDataList());
            }
        }
    }

    /**
     * With no connection no request is sent: the list is hidden and the empty view asks the user
     * to connect.
     */
    public void update(int position) {
        System.out.println("获取数据");
        if (MyApplication.getInstance().checkNetworkConnection()) {
            GetSchoolInfoJSONByVolley(position); // 获取学校方面的任课信息
        } else {
            schoolListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("请连接网络，再请求数据");
        }

    }

    private Activity activity = null;
    /**
     * Message codes for the handler below; each request posts SHOW_DIALOG first and DISMISS_DIALOG
     * or INT_GET_INFO_FAILED when it finishes.
     */
    private final int SHOW_DIALOG = 0;
    private final int DISMISS_DIALOG = 1;
    private final int INT_GET_INFO_FAILED = 2;
    private final int INT_TIME_OUT = 4;

    /**
     * 获取学校方面的任课信息
     *
     * @param position
     */
    private void GetSchoolInfoJSONByVolley(final int position) {
        // The spinner is shown before the request is queued; both listeners below end by posting a
        // message that dismisses it.
        handler.sendEmptyMessage(SHOW_DIALOG);
        Map<String, String> form = new HashMap<String, String>();
        form.put("appKey", "YOUR_APP_KEY");
        form.put("v", ConfigInfo.apk_version_v);
        form.put("method", ConfigInfo.findSchoolInfoMethod());
        // The position picks the data type: 0 is "record", 1 "teacher", 2 "tgroup", 3 "class"; any
        // other position sends no type field.
        if (0 == position) {
            form.put("type", "record"); // 播报的初始数据
        } else if (1 == position) {
            form.put("type", "teacher"); // 老师
        } else if (2 == position) {
            form.put("type", "tgroup"); // 教研组信息
        } else if (3 == position) {
            form.put("type", "class"); // 班级信息
        }
        // The cast requires the host to be a SchoolActivity; any other host throws
        // ClassCastException here.
        form.put("sid",
                ((SchoolActivity) getActivity()).getSid());
        form.put("uid", MyApplication.getInstance().getUserData()
                .getUser().getUid());
        form.put("sessionId", MyApplication.getInstance().getUserData()
                .getSessionId());
        // The signature is computed over the form before "sign" is added, so the sign value is
        // never part of its own input.
        String sign = SignUtils.sign(form, Arrays.asList("password"),
                "YOUR_APP_SECRET");
        form.put("sign", sign);
        System.out.println(ConfigInfo.SERVER_URL);
        VolleyStringUtil jsonRequest = new VolleyStringUtil(
                ConfigInfo.SERVER_URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                System.out.println("get:" + response);
                // A blank body skips setData and keeps whatever rows are already shown; the dialog
                // is still dismissed.
                if (response == null || response.trim().equals("")) {
                } else {
                    SchoolData adminSchool = JsonUtils.createJsonBean(
                            response, SchoolData.class);
                    setData(position, adminSchool);
                }
                handler.sendEmptyMessage(DISMISS_DIALOG);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                System.out.println("sorry,Error");
                // Failure goes through INT_GET_INFO_FAILED, whose handler shows a toast and then
                // posts DISMISS_DIALOG itself.
                handler.sendEmptyMessage(INT_GET_INFO_FAILED);
            }
        }, form);

        // Queuing returns at once; the result arrives later in one of the two listeners.
        MyApplication.getInstance().getRequestQueue().add(jsonRequest);
    }

    /**
     * 选择老师学科对应的列表
     */
    public void selectSubjectDialog(final int index) {
        // Without subjects from a prior setData there is nothing to choose, so no dialog opens.
        if (subjectList == null || subjectList.size() == 0) {
            return;
        }
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.userclass_layout);
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        // Touching outside does not close the dialog; only an item click dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final ListView listview = (ListView) dialog
                .findViewById(R.id.userclass_list);
        TextView titleText = (TextView) dialog
                .findViewById(R.id.dialog_all_title);
        LinearLayout mailayout = (LinearLayout) dialog
                .findViewById(R.id.dialog_userclass_layout);

        titleText.setText("选择学科");
        // The cast assumes the layout's parent is a FrameLayout; the height is then fixed to the
        // big_width dimension.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mailayout
                .getLayoutParams();
        params.height = this.getResources().getDimensionPixelSize(
                R.dimen.big_width);

        mailayout.setLayoutParams(params);

        // An entry "3_Math" gives id "3" and name "Math". Blank entries and entries that do not
        // split into exactly two parts are skipped in both lists, so listName and listId stay
        // parallel and a click position indexes both.
        final ArrayList<String> listName = new ArrayList<String>(subjectList.size()); // 学科名稱的列表
        final ArrayList<String> listId = new ArrayList<String>(subjectList.size()); // 学科标识列表
        for (String name : subjectList) {
            if (name == null || name.trim().isEmpty()) {
                continue;
            }
            String[] strs = name.split("_");
            if (strs.length != 2) {
                continue;
            }
            listName.add(strs[1]);
            listId.add(strs[0]);
        }

        SclassAdapter adapter = new SclassAdapter(getActivity(), listName);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A click on an unchecked row checks it and sends the change; a click on a checked
                // row only unchecks it. The dialog closes in both cases.
                if (((CheckedTextView) view).isChecked()) {
                    ((CheckedTextView) view).setChecked(false);
                } else {
                    ((CheckedTextView) view).setChecked(true);
                    selectedSubjectJSONByVolley(index, listId.get(position), listName.get(position));
                }
                dialog.dismiss();
            }
        });

    }

    /**
     * 修改老师任课情况
     *
     * @param index
     * @param sid
     * @param sName
     */
    private void selectedSubjectJSONByVolley(final int index, final String sid, final String sName) {
        // index is the adapter row that opened the dialog; sid is the subject id, not the school
        // id sent by the load request.
        handler.sendEmptyMessage(SHOW_DIALOG);
        Map<String, String> form = new HashMap<String, String>();
        form.put("appKey", "YOUR_APP_KEY");
        form.put("v", ConfigInfo.apk_version_v);
        form.put("method", ConfigInfo.findSubjectMethod());
        form.put("uid", MyApplication.getInstance().getUserData()
                .getUser().getUid());
        form.put("subject", sid);
        form.put("sessionId", MyApplication.getInstance().getUserData()
                .getSessionId());
        String sign = SignUtils.sign(form, Arrays.asList("password"),
                "YOUR_APP_SECRET");
        form.put("sign", sign);
        System.out.println(ConfigInfo.SERVER_URL);
        VolleyBooleanUtil jsonRequest = new VolleyBooleanUtil(
                ConfigInfo.SERVER_URL, new Response.Listener<Boolean>() {

            @Override
            public void onResponse(Boolean response) {
                // A false result changes nothing locally, but the spinner is still dismissed.
                if (response) {
                    if (teacherAdapter != null
                            && teacherAdapter.getDataList() != null) {
                        // Rows are stored as JSON strings, so the row is parsed into a User, given
                        // the new subject id and name, serialized again and written back at the
                        // same index before the list is redrawn.
                        User user = JsonUtils.createJsonBean(
                                teacherAdapter.getDataList().get(index),
                                User.class);
                        user.setSubject(sid);
                        user.setSubjectName(sName);
                        String usercontent = JsonUtils
                                .objectTostring14(user);
                        teacherAdapter.getDataList().set(index, usercontent);
                        teacherAdapter.notifyDataSetChanged();
                    }
                    // The logged-in user's data also gets the new subject and is rewritten to
                    // userdata.txt under GlobalPar.getRoot(), so the file cache matches the
                    // change.
                    UserData data = MyApplication.getInstance()
                            .getUserData();
                    data.getUser().setSubject(sid);
                    data.getUser().setSubjectName(sName);
                    String content = JsonUtils.objectTostring14(data);
                    String rootPath = GlobalPar.getRoot() + "userdata.txt";
                    FileCache.putStr(rootPath, content);
                }
                handler.sendEmptyMessage(DISMISS_DIALOG);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                handler.sendEmptyMessage(INT_GET_INFO_FAILED);
            }
        }, form);

        MyApplication.getInstance().getRequestQueue().add(jsonRequest);

    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so
     * dialog work runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once the activity is gone, every message is dropped, so no dialog or toast is shown
            // on a dead window.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case SHOW_DIALOG:
                    if (null == activity || activity.isFinishing()) {
                        return;
                    }
                    // The dialog is reused and only shown when it is not already showing, so two
                    // overlapping requests show one spinner.
                    if (pdialog == null) {
                        pdialog = new CustomProgressDialog(activity);
                    }
                    pdialog.setCanceledOnTouchOutside(false);
                    pdialog.setCancelable(false);
                    if (pdialog != null && !pdialog.isShowing()) {
                        pdialog.show();
                    }
                    break;
                case DISMISS_DIALOG:
                    if (null == activity || activity.isFinishing()) {
                        return;
                    }
                    if (pdialog != null && pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                    break;
                case INT_GET_INFO_FAILED:
                    // Dismissal is re-posted instead of done inline, so it passes through the same
                    // activity check as every other DISMISS_DIALOG.
                    MyToastInfo.ShowToast(activity, "无法获取数据");
                    handler.sendEmptyMessage(DISMISS_DIALOG);
                    break;
                case INT_TIME_OUT:
                    MyToastInfo.ShowToast(activity, "连接超时！");
                    handler.sendEmptyMessage(DISMISS_DIALOG);
                    break;
            }
        }
    };

}
