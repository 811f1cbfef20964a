/*
 * Builds a homework assignment from a title, the chosen classes, a deadline and a list of
 * questions, then saves it unpublished or publishes it through the server. The question list lives
 * in a per-user draft file rather than in memory: the question-adding screens append to that file,
 * and onResume re-reads it into the list adapter. When a pid extra is present, getPractice loads
 * the existing assignment, writes its questions into the draft and fills the form. commitPractice
 * validates the form, sends the question ids in draft order, and empties the draft only after the
 * server accepts the request.
 */
package com.torlaria.afterclass.activity.teacher.practice;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.adapter.ClassAdapter;
import com.torlaria.afterclass.adapter.TCreatePracticeAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.log.LogDebugger;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.EditPractice;
import com.torlaria.afterclass.model.ParentQuestion;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyUtil;
import com.torlaria.afterclass.util.FileCache;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.CustomProgressDialog;
import com.torlaria.afterclass.view.MyGridView;
import com.torlaria.afterclass.view.MyListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 布置作业：标题、班级（同一年级）、截止日期和题目列表（草稿文件），保存或发布。
 * 带 pid 时编辑一份未发布的作业。
 */
public class CreatePracticeActivity extends Activity implements OnClickListener {

	private CustomProgressDialog pdialog = null;
	private RelativeLayout actionbar = null;
	private Button rightBtn = null;// 保存
	private Button actionBarleftBtn = null;
	private TextView titleText = null;
	private LinearLayout searchLayout = null;
	private EditText titleEdit = null;// 作业标题
	private MyGridView classGridView = null;
	private Button deadlineBtn = null;
	private TextView countText = null;
	private MyListView questionListView = null;
	private ClassAdapter classAdapter = null;
	private TCreatePracticeAdapter practiceAdapter = null;

	/**
	 * When set, it switches the screen to edit mode. It is also sent with the commit request, so
	 * the server updates this assignment instead of creating a new one.
	 */
	private String pid = null;// 编辑的作业，新建时为null
	/**
	 * Epoch milliseconds. commitPractice rejects any value that is not later than the current
	 * time.
	 */
	private long deadline = 0;

	/**
	 * 草稿文件：各种出题方式都把题目追加到这里
	 */
	public static String getDraftPath() {
		String fileName = MyApplication.getInstance().getUserData().getUser().getUid() + "createpractice";
		return GlobalPar.getTeacherRoot() + fileName.hashCode() + ".txt";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_practice_layout);
		pdialog = new CustomProgressDialog(this);
		pdialog.setCanceledOnTouchOutside(false);
		pdialog.setCancelable(false);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("pid")) {
			pid = bundle.getString("pid");
		}
		// 默认截止到明天晚上
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		deadline = c.getTimeInMillis();
		List<String> cids = new ArrayList<String>();
		// After recreation the deadline and the selected class ids come back from the bundle. The
		// questions need no saving because they remain in the draft file.
		if (savedInstanceState != null) {
			deadline = savedInstanceState.getLong("deadline", deadline);
			if (savedInstanceState.getStringArrayList("cids") != null) {
				cids = savedInstanceState.getStringArrayList("cids");
			}
		}
		// initdata uses the views that initview looks up, so the two calls must run in this order.
		initview();
		initdata(cids);
		// The draft is cleared only on a fresh start. Clearing it on recreation would drop
		// questions that were already added. onResume runs after this and reads the emptied file,
		// so a new assignment starts with zero questions.
		if (savedInstanceState == null) {
			// 新建时清空草稿（预览过的作业也会写进草稿）；编辑时由服务器上的题目替换
			FileCache.writeObjectPq(getDraftPath(), new ArrayList<ParentQuestion>());
			if (pid != null) {
				getPractice();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("deadline", deadline);
		// The list is copied into an ArrayList because putStringArrayList accepts only that type.
		outState.putStringArrayList("cids", new ArrayList<String>(classAdapter.getUserClasses()));
	}

	private void initview() {
		actionbar = (RelativeLayout) findViewById(R.id.activity_create_practice_bar);
		searchLayout = (LinearLayout) actionbar.findViewById(R.id.action_bar_edit_layout);
		rightBtn = (Button) actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn = (Button) actionbar.findViewById(R.id.action_bar_left_btn);
		titleText = (TextView) actionbar.findViewById(R.id.action_bar_title_text);
		titleEdit = (EditText) findViewById(R.id.create_practice_title_edit);
		classGridView = (MyGridView) findViewById(R.id.create_practice_class_grid);
		deadlineBtn = (Button) findViewById(R.id.create_practice_deadline_btn);
		countText = (TextView) findViewById(R.id.create_practice_count_text);
		questionListView = (MyListView) findViewById(R.id.create_practice_listview);
	}

	private void initdata(List<String> cids) {
		titleText.setText(pid == null ? "布置作业" : "编辑作业");
		titleText.setVisibility(View.VISIBLE);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("保 存");
		searchLayout.setVisibility(View.GONE);
		actionBarleftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		deadlineBtn.setOnClickListener(this);
		findViewById(R.id.create_practice_bank_btn).setOnClickListener(this);
		findViewById(R.id.create_practice_sourse_btn).setOnClickListener(this);
		findViewById(R.id.create_practice_photo_btn).setOnClickListener(this);
		findViewById(R.id.create_practice_preview_btn).setOnClickListener(this);
		findViewById(R.id.create_practice_publish_btn).setOnClickListener(this);
		classAdapter = new ClassAdapter(this, MyApplication.getInstance().getUserClass(), cids);
		classGridView.setAdapter(classAdapter);
		showDeadline();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 出题界面把题目写进草稿后返回，这里重新读取
		refreshList();
	}

	/**
	 * A missing or unreadable draft (null) shows as an empty list. The adapter is created once and
	 * then only given new data, so the list view keeps the same adapter instance.
	 */
	private void refreshList() {
		List<ParentQuestion> list = FileCache.readObjectPq(getDraftPath());
		if (list == null) {
			list = new ArrayList<ParentQuestion>();
		}
		if (practiceAdapter == null) {
			practiceAdapter = new TCreatePracticeAdapter(this, list);
			questionListView.setAdapter(practiceAdapter);
		} else {
			practiceAdapter.changeData(this, list);
		}
		countText.setText("题目（共" + list.size() + "题）");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_left_btn:
			// The back button asks for confirmation only when questions exist. An empty form
			// closes at once.
			if (practiceAdapter != null && practiceAdapter.getCount() > 0) {
				showTipsDialog(1, 0);
			} else {
				myfinish();
			}
			break;
		case R.id.action_bar_right_btn:
			commitPractice(false);
			break;
		case R.id.create_practice_publish_btn:
			commitPractice(true);
			break;
		case R.id.create_practice_deadline_btn:
			hideSoftInfo();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(deadline);
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int day) {
					Calendar date = Calendar.getInstance();
					// DatePicker reports a zero-based month, and Calendar.set also expects one, so
					// it is passed through unchanged. The chosen day is fixed to 23:59:59,
					// matching the default.
					date.set(year, month, day, 23, 59, 59);
					deadline = date.getTimeInMillis();
					showDeadline();
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
			break;
		case R.id.create_practice_preview_btn:
			// With no questions the preview is refused. Otherwise the preview screen gets the
			// draft path rather than a pid, so it shows unsaved questions.
			if (practiceAdapter == null || practiceAdapter.getCount() == 0) {
				MyToastInfo.ShowToast(this, "请先添加题目");
				break;
			}
			// 不带pid，预览读取草稿文件
			Intent intent = new Intent(this, PreViewPracticeActivity.class);
			intent.putExtra("filePath", getDraftPath());
			intent.putExtra("title", "预览--" + titleEdit.getText().toString().trim());
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.create_practice_bank_btn:
		case R.id.create_practice_sourse_btn:
		case R.id.create_practice_photo_btn:
			addQuestions(v.getId());
			break;
		default:
			break;
		}
	}

	/**
	 * 题库选题、教材选题、拍照出题，年级取所选班级的年级
	 */
	private void addQuestions(int id) {
		hideSoftInfo();
		// A negative grade means no class is selected. The grade is passed to every question
		// source so that questions match the classes' grade.
		int grade = classAdapter.getUserGrade();
		if (grade < 0) {
			MyToastInfo.ShowToast(this, "请先选择班级");
			return;
		}
		Intent intent = new Intent();
		if (id == R.id.create_practice_bank_btn) {
			intent.setClass(this, BankPracticeActivity.class);
			// The question bank receives the current question count through the application
			// object, not through the intent.
			MyApplication.getInstance().setqCount(practiceAdapter.getCount());
		} else if (id == R.id.create_practice_sourse_btn) {
			intent.setClass(this, ChangeBankPracticeActivity.class);
			intent.putExtra("sourse", "");
		} else {
			intent.setClass(this, PhotoPracticeActivity.class);
		}
		intent.putExtra("grade", grade);
		// An empty string stands for a new assignment, because an intent extra here cannot carry
		// the null pid.
		intent.putExtra("pid", pid == null ? "" : pid);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	private void showDeadline() {
		deadlineBtn.setText("截止日期：" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(deadline)));
	}

	/**
	 * type 1：放弃编辑退出；type 2：删除第position题
	 */
	public void showTipsDialog(final int type, final int position) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_all);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.show();
		TextView title = (TextView) dialog.findViewById(R.id.dialog_all_title);
		TextView messageText = (TextView) dialog.findViewById(R.id.dialog_all_message);
		Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button positiveBtn = (Button) dialog.findViewById(R.id.dialog_all_positive);
		title.setText("提示");
		if (type == 2) {
			messageText.setText("确定删除第" + (position + 1) + "题吗？");
		} else {
			messageText.setText("作业还没有保存，确定退出吗？");
		}
		cancelBtn.setText("取消");
		positiveBtn.setText("确定");
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		positiveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (type == 2) {
					// The position is checked again when the user confirms, because the list may
					// have shrunk while the dialog was open. The draft is rewritten after removal
					// so that preview and later onResume reloads see the deletion.
					if (position < practiceAdapter.getCount()) {
						practiceAdapter.remove(position);
						FileCache.writeObjectPq(getDraftPath(), practiceAdapter.getAllList());
						countText.setText("题目（共" + practiceAdapter.getCount() + "题）");
					}
				} else {
					myfinish();
				}
			}
		});
	}

	public void hideSoftInfo() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
		}
	}

	/**
	 * Both the load request and the commit request use the same method name. Callers add their own
	 * fields and must put sign last, because SignUtils.sign covers only the entries present when
	 * it is called.
	 */
	private Map<String, String> baseParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appKey", "YOUR_APP_KEY");
		params.put("v", ConfigInfo.apk_version_v);
		params.put("method", ConfigInfo.getEditPractice());
		params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
		return params;
	}

	/**
	 * 编辑：读取作业，题目写进草稿，填好标题、班级和截止日期
	 */
	private void getPractice() {
		pdialog.show();
		Map<String, String> params = baseParams();
		params.put("pid", pid);
		params.put("sign", SignUtils.sign(params, null, "YOUR_APP_SECRET"));
		VolleyUtil jsonRequest = new VolleyUtil(ConfigInfo.SERVER_URL, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				LogDebugger.info("post response:" + response);
				// A response that carries a code field is treated as a rejection, for example a
				// missing assignment. The screen closes instead of leaving an empty edit form.
				if (response != null && response.has("code")) {// 服务器拒绝（如作业已不存在）
					MyToastInfo.ShowToast(CreatePracticeActivity.this, response.optString("msg", "作业获取失败！"));
					myfinish();
					return;
				}
				EditPractice editPractice = response == null ? null
						: JsonUtils.createJsonBean(response.toString(), EditPractice.class);
				// The draft is overwritten with the server's questions, and a null list becomes an
				// empty one. The title is kept when it is null, and the default deadline is kept
				// when the server's value is zero or less.
				if (editPractice != null && !isFinishing()) {
					List<ParentQuestion> items = editPractice.getExamItemList();
					FileCache.writeObjectPq(getDraftPath(), items == null ? new ArrayList<ParentQuestion>() : items);
					if (editPractice.getTitle() != null) {
						titleEdit.setText(editPractice.getTitle());
					}
					if (editPractice.getDeadline() > 0) {
						deadline = editPractice.getDeadline();
					}
					List<String> cids = editPractice.getCids() == null ? new ArrayList<String>()
							: new ArrayList<String>(editPractice.getCids());
					// 重新创建，按已选班级确定年级
					classAdapter = new ClassAdapter(CreatePracticeActivity.this, MyApplication.getInstance().getUserClass(), cids);
					classGridView.setAdapter(classAdapter);
					showDeadline();
					refreshList();
				}
				dismissDialog();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MyToastInfo.ShowToast(CreatePracticeActivity.this,
						error instanceof TimeoutError ? "连接超时，请重新尝试" : "作业获取失败！");
				dismissDialog();
			}
		}, params);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * 保存（publish=false，未发布）或发布作业；成功后清空草稿并退出
	 */
	private void commitPractice(final boolean publish) {
		hideSoftInfo();
		String title = titleEdit.getText().toString().trim();
		List<String> cids = classAdapter.getUserClasses();
		// Checks run in this order: title, classes, at least one question, then a deadline in the
		// future. The first failure shows a toast and nothing is sent.
		if (title.equals("")) {
			MyToastInfo.ShowToast(this, "请输入作业标题");
			return;
		}
		if (cids == null || cids.size() == 0) {
			MyToastInfo.ShowToast(this, "请选择班级");
			return;
		}
		if (practiceAdapter == null || practiceAdapter.getCount() == 0) {
			MyToastInfo.ShowToast(this, "请先添加题目");
			return;
		}
		if (deadline <= System.currentTimeMillis()) {
			MyToastInfo.ShowToast(this, "截止日期不能早于当前时间");
			return;
		}
		// Only the question ids are sent, in the list's order, and the server resolves them
		// itself.
		List<String> eids = new ArrayList<String>();
		for (ParentQuestion pq : practiceAdapter.getAllList()) {
			eids.add(pq.getId());
		}
		pdialog.show();
		Map<String, String> params = baseParams();
		params.put("uid", MyApplication.getInstance().getUserData().getUser().getUid());
		params.put("sid", MyApplication.getInstance().getUserData().getUser().getSubject());
		if (pid != null) {
			params.put("pid", pid);
		}
		params.put("title", title);
		params.put("cids", JsonUtils.objectTostring14(cids));
		// Class and question ids are sent as JSON strings. Grade and deadline are sent as decimal
		// text.
		params.put("grade", "" + classAdapter.getUserGrade());
		params.put("deadline", "" + deadline);
		params.put("eids", JsonUtils.objectTostring14(eids));
		params.put("publish", publish ? "1" : "0");
		params.put("sign", SignUtils.sign(params, null, "YOUR_APP_SECRET"));
		VolleyUtil jsonRequest = new VolleyUtil(ConfigInfo.SERVER_URL, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				LogDebugger.info("post response:" + response);
				dismissDialog();
				// When the server rejects the request, the screen stays open and the draft keeps
				// its questions so the user can retry. On success the draft is emptied so the next
				// new assignment starts blank.
				if (response != null && response.has("code")) {// 服务器拒绝：留在本页，草稿不动
					MyToastInfo.ShowToast(CreatePracticeActivity.this, response.optString("msg", "保存失败，请重试"));
				} else if (response != null && !isFinishing()) {
					FileCache.writeObjectPq(getDraftPath(), new ArrayList<ParentQuestion>());
					MyToastInfo.ShowToast(CreatePracticeActivity.this, publish ? "发布成功" : "保存成功");
					myfinish();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MyToastInfo.ShowToast(CreatePracticeActivity.this,
						error instanceof TimeoutError ? "连接超时，请重新尝试" : "保存失败，请重试");
				dismissDialog();
			}
		}, params);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	private void dismissDialog() {
		// Skipping the dismissal while the activity is finishing avoids touching a dialog whose
		// window is being torn down.
		if (!isFinishing() && pdialog != null && pdialog.isShowing()) {
			pdialog.dismiss();
		}
	}

	private void myfinish() {
		dismissDialog();
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key goes through the same path as the action-bar back button,
		// including the confirmation for unsaved questions.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClick(actionBarleftBtn);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
