/*
 * Home screen after login that fills a header, and an optional sliding panel, with the current
 * user's name, subject, school, classes and avatar, all read from the user data held by
 * MyApplication, and lists the functions the user can open. onCreate binds the views, picks the
 * fallback avatar and image options, fills in the text and wires the listeners. onResume then
 * builds the function list once, binds it to the adapter and loads the avatar with those options.
 * Tapping a row goes through SwitchActivity, which checks account state before opening the
 * teacher, student or admin screen. Back and menu presses are consumed, so they never close this
 * screen.
 */
package com.torlaria.afterclass.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.adminschool.AdminActivity;
import com.torlaria.afterclass.activity.student.SMainActivity;
import com.torlaria.afterclass.activity.student.SSettingActivity;
import com.torlaria.afterclass.activity.teacher.TMainActivity;
import com.torlaria.afterclass.activity.teacher.TSettingActivity;
import com.torlaria.afterclass.adapter.MainAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.FunctionData;
import com.torlaria.afterclass.model.UserClass;
import com.torlaria.afterclass.view.CircleImageView;
import com.torlaria.afterclass.view.CustomProgressDialog;
import com.torlaria.afterclass.view.SlidingUpPanel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener {

	private CustomProgressDialog pdialog = null;
	/**
	 * 姓名
	 */
	private TextView nameText = null;
	private TextView subjectText = null;
	private CircleImageView iconImageView = null;
	private ImageButton settingBtn = null;
	private RelativeLayout contentLayout = null;
	/**
	 * Rows of the function list; built once in onResume and kept across later resumes, so its
	 * contents are fixed for the life of this activity.
	 */
	private List<FunctionData> functionList = null;

	/**
	 * Sliding panel repeating the header's user details plus school and classes; shown only when
	 * the launching Intent carries a panel extra.
	 */
	private SlidingUpPanel panel = null;
	private RelativeLayout panelLayout = null;
	private CircleImageView panlIcon = null;
	private TextView panelName = null;
	private TextView panelSubject = null;
	private TextView panelSchool = null;
	private TextView panelClass = null;

	private ListView functionListView = null;
	private MainAdapter mainAdapter = null;
	/**
	 * Avatar loading options built in initdata; onResume uses them, so initdata must have run
	 * first.
	 */
	private DisplayImageOptions options;
	/**
	 * Drawable used as the avatar when there is no icon path, and as the loader's empty-URI and
	 * failure image.
	 */
	private int resId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Registers this activity in MyApplication's account activity list.
		MyApplication.addAccountActivity(this);
		initview();
		// Runs after initview because it writes into the views that initview looks up.
		initdata();
		addListener();
	}

	private void addListener() {
		functionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The row position decides the target: 0 is the homework row, and any other
				// position opens the admin screen.
				SwitchActivity(arg2);
			}
		});
	}

	private void initview() {
		panel = (SlidingUpPanel) findViewById(R.id.activity_main_panel_layout);
		panelLayout = (RelativeLayout) findViewById(R.id.activity_main_slider_layout);
		panlIcon = (CircleImageView) panelLayout
				.findViewById(R.id.activity_main_slider_usericon);
		panelName = (TextView) panelLayout
				.findViewById(R.id.activity_main_slider_username);
		panelSubject = (TextView) panelLayout
				.findViewById(R.id.activity_main_slider_usersubject);
		panelSchool = (TextView) panelLayout
				.findViewById(R.id.activity_main_slider_userschool);
		panelClass = (TextView) panelLayout
				.findViewById(R.id.activity_main_slider_userclass);

		contentLayout = (RelativeLayout) findViewById(R.id.activity_main_content_layout);
		nameText = (TextView) contentLayout
				.findViewById(R.id.activity_main_user_name);
		subjectText = (TextView) contentLayout
				.findViewById(R.id.activity_main_user_subject);
		iconImageView = (CircleImageView) contentLayout
				.findViewById(R.id.activity_main_user_icon);
		settingBtn = (ImageButton) contentLayout
				.findViewById(R.id.activity_main_settingbtn);
		functionListView = (ListView) contentLayout
				.findViewById(R.id.activity_main_user_listview);

		// Only the presence of the extra matters; its value is never read.
		if (getIntent().hasExtra("panel")) {
			panel.setVisibility(View.VISIBLE);
		} else {
			panel.setVisibility(View.GONE);
		}
	}

	private void initdata() {
		// Gender stays null when there is no user data, which selects the woman or girl icon
		// below.
		String gender = null;
		if (MyApplication.getInstance().getUserData() != null
				&& MyApplication.getInstance().getUserData().getUser() != null) {
			gender = MyApplication.getInstance().getUserData().getUser().getGender();
		}
		// Example: a teacher with gender M gets manicon, while a student whose gender is null or
		// anything but M gets girlicon.
		if (MyApplication.isTeacher) {
			if ("M".equals(gender)) {
				resId = R.drawable.manicon;
			} else {
				resId = R.drawable.womanicon;
			}
		} else {
			if ("M".equals(gender)) {
				resId = R.drawable.boyicon;
			} else {
				resId = R.drawable.girlicon;
			}
		}
		// The same resId serves as the empty-URI and failure image, so a missing or broken avatar
		// still shows the gender icon; images are cached in memory and on disk and decoded as
		// RGB_565.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(resId).showImageOnFail(resId)
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)// 设置下载的图片是否缓存在SD卡中
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
				.build();
		// With no user data every label keeps its layout text; only the settings listener below is
		// still attached.
		if (MyApplication.getInstance().getUserData() != null
				&& MyApplication.getInstance().getUserData().getUser() != null) {
			if (MyApplication.getInstance().getUserData().getUser().getName() != null) {
				nameText.setText(MyApplication.getInstance().getUserData()
						.getUser().getName());
				panelName.setText(MyApplication.getInstance().getUserData()
						.getUser().getName());
			}
			if (MyApplication.getInstance().getUserData().getUser()
					.getSubjectName() != null) {
				// The subject name is trimmed and given a teacher suffix, and the same text fills
				// both the header and the panel.
				subjectText.setText(MyApplication.getInstance().getUserData()
						.getUser().getSubjectName().trim().toString()
						+ "老师");
				panelSubject.setText(MyApplication.getInstance().getUserData()
						.getUser().getSubjectName().trim().toString()
						+ "老师");
			} else {
				subjectText.setText("");
				panelSubject.setText("");
			}
			if (MyApplication.getInstance().getUserData().getUser().getsName() != null) {
				panelSchool.setText(MyApplication.getInstance().getUserData()
						.getUser().getsName());
			} else {
				panelSchool.setText("");
			}
			// Each class adds one line made of its grade label and class name, so two classes give
			// two lines, each ending in a newline.
			if (MyApplication.getInstance().getUserData().getUserClassList() != null
					&& MyApplication.getInstance().getUserData()
							.getUserClassList().size() > 0) {
				StringBuffer sb = new StringBuffer();
				for (UserClass userClass : MyApplication.getInstance()
						.getUserData().getUserClassList()) {
					sb.append(GlobalPar.getUserGrade(userClass.getGrade())
							+ userClass.getCname() + "\n");
				}
				panelClass.setText(sb.toString());
			} else {
				panelClass.setText("");
			}
		}
		settingBtn.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Built only on the first resume: teachers get two rows, homework and management, and
		// students get one, homework; later resumes reuse the list.
		if (functionList == null) {
			functionList = new ArrayList<FunctionData>();
			if (MyApplication.isTeacher) {
				FunctionData data1 = new FunctionData();
				data1.setName("作业");
				functionList.add(data1);
				FunctionData data2 = new FunctionData();
				data2.setName("管理");
				functionList.add(data2);
			} else {
				FunctionData data1 = new FunctionData();
				data1.setName("作业");
				functionList.add(data1);
			}
		}
		// Rebinds the list on every resume; see setData.
		setData();
		if (MyApplication.getInstance().getUserData() != null
				&& MyApplication.getInstance().getUserData().getUser() != null) {
			// A blank or whitespace-only icon path counts as missing; otherwise the trimmed path
			// is appended to the resource base URL and loaded into both avatar views.
			if (MyApplication.getInstance().getUserData().getUser().getIcon() != null
					&& !MyApplication.getInstance().getUserData().getUser()
							.getIcon().trim().isEmpty()) {
				ImageLoader
						.getInstance()
						.displayImage(
								ConfigInfo.RESOURCE_BASE_URL
										+ MyApplication.getInstance()
												.getUserData().getUser()
												.getIcon().trim(), iconImageView,
								options, null);
				ImageLoader
						.getInstance()
						.displayImage(
								ConfigInfo.RESOURCE_BASE_URL
										+ MyApplication.getInstance()
												.getUserData().getUser()
												.getIcon().trim(), panlIcon,
								options, null);
			} else {
				iconImageView.setImageResource(resId);
				panlIcon.setImageResource(resId);
			}
		} else {
			iconImageView.setImageResource(resId);
			panlIcon.setImageResource(resId);
		}
	}

	/**
	 * Called from onDestroy: drops the view references, applies the exit animation and requests a
	 * garbage collection.
	 */
	private void myfinish() {
		nameText = null;
		subjectText = null;
		iconImageView = null;
		settingBtn = null;
		contentLayout = null;
		panel = null;
		panelLayout = null;
		panlIcon = null;
		panelName = null;
		panelSubject = null;
		panelSchool = null;
		panelClass = null;
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	@Override
	public void onClick(View v) {
		// Opens the teacher or student settings screen depending on the role flag; this activity
		// is not finished and stays below it.
		if (v == settingBtn) {
			Intent ii = new Intent();
			if (MyApplication.isTeacher) {
				ii.setClass(this, TSettingActivity.class);
			} else {
				ii.setClass(this, SSettingActivity.class);
			}
			startActivity(ii);
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		myfinish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and menu presses are consumed here, so neither closes this screen or opens a menu;
		// other keys take the default path.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return true;
		case KeyEvent.KEYCODE_MENU:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Message codes for the handler below: show or dismiss the progress dialog, or show a failure
	 * toast and then dismiss.
	 */
	private final int SHOW_DIALOG = 0; // 显示对话框
	private final int DISMISS_DIALOG = 1;// 关闭对话框
	private final int INT_GET_INFO_FAILED = 2;// 获取信息失败
	private final int INT_TIME_OUT = 4;// 连接超时
	/**
	 * Every case returns early once the activity is finishing, so no dialog or toast is shown on a
	 * closing screen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (MainActivity.this == null || MainActivity.this.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case SHOW_DIALOG:
				if (MainActivity.this == null
						|| MainActivity.this.isFinishing()) {
					return;
				} else {
					// The dialog is created lazily on the first show and cannot be cancelled by
					// touch or back, so only a DISMISS_DIALOG message closes it.
					if (pdialog == null) {
						pdialog = new CustomProgressDialog(MainActivity.this);
						pdialog.setCanceledOnTouchOutside(false);
						pdialog.setCancelable(false);
					}
					if (pdialog != null && !pdialog.isShowing()) {
						pdialog.show();
					}
				}
				break;
			case DISMISS_DIALOG:
				if (MainActivity.this == null
						|| MainActivity.this.isFinishing()) {
					return;
				} else {
					if (pdialog != null && pdialog.isShowing()) {
						pdialog.dismiss();
					}
				}
				break;
			// Failure codes show a toast and then queue DISMISS_DIALOG rather than dismissing
			// directly.
			case INT_GET_INFO_FAILED:
				MyToastInfo.ShowToast(MainActivity.this, "无法获取数据");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			case INT_TIME_OUT:
				MyToastInfo.ShowToast(MainActivity.this, "连接超时!");
				handler.sendEmptyMessage(DISMISS_DIALOG);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The first call creates the adapter over functionList and attaches it; later calls hand the
	 * list to changeData on the existing adapter.
	 */
	private void setData() {
		if (mainAdapter == null) {
			mainAdapter = new MainAdapter(this, functionList);
			functionListView.setAdapter(mainAdapter);
		} else {
			// 如果已经创建有Adapter
			// 只需要调用创建的这个Adapter的changedata方法即可将原先的数据换成新的数据。
			mainAdapter.changeData(functionList);
		}
	}

	private void SwitchActivity(int type) {
		if (type == 0) {
			// Nothing happens, not even a toast, unless the account status, once trimmed, equals
			// actived.
			if (MyApplication.getInstance().getUserData().getStatus() != null
					&& MyApplication.getInstance().getUserData().getStatus()
							.trim().equals("actived")) {
				// A teacher needs, in order, a non-blank school id, at least one class and a
				// non-empty subject; the first one missing shows its toast and stops.
				if (MyApplication.isTeacher) {
					if (MyApplication.getInstance().getUserData().getUser()
							.getSid() != null
							&& !MyApplication.getInstance().getUserData()
									.getUser().getSid().trim().isEmpty()) {
						if (MyApplication.getInstance().getUserData()
								.getUserClassList() != null
								&& MyApplication.getInstance().getUserData()
										.getUserClassList().size() > 0) {
							if (MyApplication.getInstance().getUserData()
									.getUser().getSubject() != null
									&& !MyApplication.getInstance()
											.getUserData().getUser()
											.getSubject().isEmpty()) {
								Intent ii = new Intent();
								ii.setClass(this, TMainActivity.class);
								startActivity(ii);
								overridePendingTransition(
										R.anim.in_from_right,
										R.anim.out_to_left);
							} else {
								MyToastInfo.ShowToast(MainActivity.this, "您还没有挂学科");
							}
						} else {
							MyToastInfo.ShowToast(MainActivity.this, "您还没有创建班级");
						}
					} else {
						MyToastInfo.ShowToast(MainActivity.this, "您还没有加入学校，请先加入学校");
					}
				} else {
					// A student needs only a non-empty class id from MyApplication.
					if (MyApplication.getInstance().getCid() != null
							&& !MyApplication.getInstance().getCid().isEmpty()) {
						Intent ii = new Intent();
						ii.setClass(this, SMainActivity.class);
						startActivity(ii);
						overridePendingTransition(R.anim.in_from_right,
								R.anim.out_to_left);
					} else {
						MyToastInfo.ShowToast(MainActivity.this, "您还没有加入班级");
					}
				}
			}
		} else {
			// Any non-zero position opens the admin screen without the status checks.
			Intent ii = new Intent(MainActivity.this, AdminActivity.class);
			startActivity(ii);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}
}
