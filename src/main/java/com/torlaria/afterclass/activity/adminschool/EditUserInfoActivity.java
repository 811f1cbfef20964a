/*
 * Shows an admin form for editing one student's name, ID number and gender, prefilled from the
 * launching Intent's extras, and lets the admin save the changes or remove the student. onCreate
 * looks up the views, fills them and builds the avatar options, then attaches the gender listener.
 * Save and remove each build a signed form, show a progress dialog through the Handler and queue a
 * Volley request. A true reply closes the screen; a false reply or an error leaves it open with a
 * toast. The avatar's view tag and the gender group's view tag act as shared state between the
 * listener, the loaders and the save path.
 */
package com.torlaria.afterclass.activity.adminschool;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyBooleanUtil;
import com.torlaria.afterclass.view.CircleImageView;
import com.torlaria.afterclass.view.CustomProgressDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 管理员--编辑学生资料
 * 
 */
public class EditUserInfoActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Created lazily by the Handler on the first SHOW_DIALOG or DISMISS_DIALOG, and dismissed and
	 * cleared in myfinish.
	 */
	private CustomProgressDialog pdialog = null;
	/**
	 * Confirmation dialog for removing the student; it is kept after the first call to
	 * showTipsDialog and reused.
	 */
	private Dialog dialog = null;// 对话框
	private RelativeLayout actionbar = null;
	private Button rightBtn = null;
	private Button actionBarleftBtn = null;
	private TextView titleText = null;
	private CircleImageView icon = null;
	private EditText nameText = null;
	private EditText numberEdit = null;
	/**
	 * Its view tag holds "M" or "F" and is the gender value sent on save; it stays null until
	 * initdata sees a "sex" extra or the user picks a button.
	 */
	private RadioGroup sexGroup = null;
	private Button dissolveBtn=null;
	/**
	 * Built once in initdata, so its empty-URI and failure placeholders are fixed to the avatar of
	 * the initial gender, even after the gender is switched.
	 */
	private DisplayImageOptions options;
	private LinearLayout searchLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_edit_user_layout);
		// initdata needs the views found by initview. addListener runs last, so the check() calls
		// made in initdata do not fire the listener, and options already exists when the listener
		// first runs.
		initview();
		initdata();
		addListener();
	}

	private void addListener() {
		// On each gender change the tag is updated. The avatar is swapped for the matching default
		// drawable only if no remote picture was ever loaded, that is, if the icon's tag is still
		// null.
		sexGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkId) {
						if (checkId == R.id.activity_edit_user_info_radiogroup_boy) {
							// The icon tag is set only by a completed remote load, so a null tag
							// means the default drawable is showing and can be replaced.
							if (icon.getTag() == null) {
								icon.setImageResource(R.drawable.boyicon);
							}else {
								// A remote picture was loaded before, so it is loaded again with
								// the same "icon" extra instead of being replaced by a default
								// drawable.
								final String iconpath=getIntent().getStringExtra("icon");
								if(iconpath!=null&&!iconpath.trim().isEmpty()){
									ImageLoader.getInstance().displayImage(ConfigInfo.RESOURCE_BASE_URL+iconpath.trim(),
											icon, options,
											new ImageLoadingListener() {
										
										@Override
										public void onLoadingStarted(String imageUri, View view) {
										}
										
										@Override
										public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
											
										}
										
										@Override
										public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
											 // Marks the view as showing a remote picture, so
											 // later gender switches keep it.
											 icon.setTag(iconpath);
										}
										
										@Override
										public void onLoadingCancelled(String imageUri, View view) {
											
										}
									});
								}
							}
							sexGroup.setTag("M");
						} else {
							if (icon.getTag() == null) {
								icon.setImageResource(R.drawable.girlicon);
							} else {
                                final String iconpath=getIntent().getStringExtra("icon");
                                if(iconpath!=null&&!iconpath.trim().isEmpty()){
								ImageLoader.getInstance().displayImage(
										ConfigInfo.RESOURCE_BASE_URL+iconpath.trim(),
										icon,
										options,
										new ImageLoadingListener() {
											
											@Override
											public void onLoadingStarted(String imageUri, View view) {
												
											}
											
											@Override
											public void onLoadingFailed(String imageUri, View view,
													FailReason failReason) {
												
											}
											
											@Override
											public void onLoadingComplete(String imageUri, View view,
													Bitmap loadedImage) {
												icon.setTag(iconpath);
											}
											
											@Override
											public void onLoadingCancelled(String imageUri, View view) {
												
											}
										});
								}
							}

							// Any checked id other than the boy button, including the girl button,
							// counts as "F".
							sexGroup.setTag("F");
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		if (v == actionBarleftBtn) {
			myfinish();
		} else if (v == rightBtn) {
			// Validation runs only when a connection is available. A blank or whitespace-only name
			// stops with a toast before any request is built.
			if (MyApplication.getInstance().checkNetworkConnection()) {
				String name = nameText.getText().toString();
				if (name == null || name.trim().isEmpty()) {
					MyToastInfo.ShowToast(EditUserInfoActivity.this, "请填写学生姓名");
				} else {
					String idNumber = numberEdit.getText().toString();
					if (idNumber == null) {
						idNumber = "";
					}
					// With no gender tag, or an empty one, nothing is sent and no message is
					// shown.
					if (sexGroup.getTag() == null) {
					} else {
						String sex = (String) sexGroup.getTag();
						if (!sex.isEmpty()) {
							// Name, ID number and gender are all trimmed before being sent, so "
							// Li  " goes out as "Li".
							SaveUserJSONByVolley(name.trim(), idNumber.trim(), sex.trim());
						}
					}
				}

			} else {
				MyToastInfo.ShowToast(EditUserInfoActivity.this, "请连网后再提交数据");
			}
		}else if(v==dissolveBtn){
			showTipsDialog();
		}
	}

	/**
	 * Shared exit path for the back button and for a successful save or removal. It dismisses any
	 * progress dialog, drops the view references, finishes with a slide-out animation and requests
	 * a garbage collection.
	 */
	private void myfinish() {
		if (pdialog != null && pdialog.isShowing()) {
			pdialog.dismiss();
		}
		pdialog = null;
		actionbar = null;
		rightBtn = null;
		actionBarleftBtn = null;
		titleText = null;
		searchLayout = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();

	}

	private void initdata() {
		titleText.setText("编辑学生资料");
		titleText.setVisibility(View.VISIBLE);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("保 存");
		searchLayout.setVisibility(View.GONE);
		actionBarleftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		dissolveBtn.setOnClickListener(this);
		// Each extra is applied only when present and non-null, so missing extras leave the
		// layout's own defaults in place.
		if(getIntent().hasExtra("name")){
			String name=getIntent().getStringExtra("name");
			if(name!=null){
				nameText.setText(name);
			}
		}
		// With no "sex" extra the boy icon is the placeholder, and neither radio button is checked
		// by code.
		int resId = R.drawable.boyicon;
		if(getIntent().hasExtra("sex")){
			String sex=getIntent().getStringExtra("sex");
			// Only a trimmed value of exactly "M" selects boy. " M " selects boy, while "F", "m"
			// or a null value all select girl.
			if(sex!=null&&sex.trim().equals("M")){
				sexGroup
						.check(R.id.activity_edit_user_info_radiogroup_boy);
				sexGroup.setTag("M");
				resId=R.drawable.boyicon;
			}else {
				sexGroup.check(R.id.activity_edit_user_info_radiogroup_girl);
				sexGroup.setTag("F");
				resId=R.drawable.girlicon;
			}
		}
		if(getIntent().hasExtra("number")){
			String number=getIntent().getStringExtra("number");
			if(number!=null){
				numberEdit.setText(number.trim());
			}
		}

		// The placeholder resId set just above is used both for an empty URI and for a failed
		// load, so a broken avatar URL still shows the gender's default icon.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(resId)
				.showImageOnFail(resId).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true).build();
		if(getIntent().hasExtra("icon")){
			final String iconpath=getIntent().getStringExtra("icon");
			// The relative path from the extra is trimmed and appended to the resource base URL. A
			// blank path falls back to the default drawable, and the icon tag stays null.
			if(iconpath!=null&&!iconpath.trim().isEmpty()){
				ImageLoader.getInstance().displayImage(ConfigInfo.RESOURCE_BASE_URL+iconpath.trim(), icon, options, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
						icon.setTag(iconpath);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						
					}
				});
			}else {
				icon.setImageResource(resId);
			}
		}else {
			icon.setImageResource(resId);
		}
	}

	private void initview() {
		// The title, right-hand button, left-hand button and search layout are searched inside the
		// action bar rather than the whole window.
		actionbar = (RelativeLayout) findViewById(R.id.activity_edit_user_info_bar);
		searchLayout = (LinearLayout) actionbar
				.findViewById(R.id.action_bar_edit_layout);
		rightBtn = (Button) actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn = (Button) actionbar
				.findViewById(R.id.action_bar_left_btn);
		titleText = (TextView) actionbar.findViewById(R.id.action_bar_title_text);
		icon = (CircleImageView) findViewById(R.id.activity_edit_user_info_icon);
		nameText = (EditText) findViewById(R.id.activity_edit_user_info_name);
		numberEdit = (EditText) findViewById(R.id.activity_edit_user_info_number);
		sexGroup = (RadioGroup) findViewById(R.id.activity_edit_user_info_radiogroup);
		dissolveBtn=(Button) findViewById(R.id.activity_edit_user_info_dissolve_btn);
	}

	// ***************************网络请求相关***********************************
	private final int DISMISS_DIALOG = -1;
	private final int SHOW_DIALOG = 0;
	/**
	 * Shows and hides the progress dialog on the thread that created the Handler. Both cases skip
	 * all work once the activity is finishing, so no dialog is attached to a closing window.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DISMISS_DIALOG:
				if (EditUserInfoActivity.this != null
						&& !EditUserInfoActivity.this.isFinishing()) {
					// DISMISS_DIALOG and SHOW_DIALOG both create the progress dialog when it is
					// missing.
					if (pdialog == null) {
						pdialog = new CustomProgressDialog(
								EditUserInfoActivity.this);
						pdialog.setCanceledOnTouchOutside(false);
						pdialog.setCancelable(false);
					}
					if (pdialog != null && pdialog.isShowing()) {
						pdialog.dismiss();
					}
				}
				break;
			case SHOW_DIALOG:
				if (EditUserInfoActivity.this != null
						&& !EditUserInfoActivity.this.isFinishing()) {
					if (pdialog == null) {
						pdialog = new CustomProgressDialog(
								EditUserInfoActivity.this);
						pdialog.setCanceledOnTouchOutside(false);
						pdialog.setCancelable(false);
					}
					if (pdialog != null && !pdialog.isShowing()) {
						pdialog.show();
					}
				}
				break;
			}
		}
	};

	private void SaveUserJSONByVolley(String name, String idNumber, String sex) {
		// The progress dialog is requested before the form is built. Each of the response and
		// error paths sends DISMISS_DIALOG, so every outcome hides it again.
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String, String> form = new HashMap<String, String>();
		form.put("appKey", "YOUR_APP_KEY");
		form.put("v", ConfigInfo.apk_version_v);
		form.put("method", ConfigInfo.saveUserInfoMethod());
		// The student's id comes from the "uid" extra of the launching Intent, not from the form
		// fields.
		form.put("uid", getIntent().getStringExtra("uid"));
		form.put("name", name);
		form.put("idNumber", idNumber);
		form.put("gender", sex);
		form.put("sessionId", MyApplication.getInstance().getUserData()
				.getSessionId());
		// The signature is computed over the form before "sign" is added, so the signature never
		// covers itself. Any field changed after this line would not be signed.
		String sign = SignUtils.sign(form, Arrays.asList("password"),
				"YOUR_APP_SECRET");
		form.put("sign", sign);
		System.out.println(ConfigInfo.SERVER_URL);
		VolleyBooleanUtil jsonRequest = new VolleyBooleanUtil(
				ConfigInfo.SERVER_URL, new Response.Listener<Boolean>() {
					@Override
					public void onResponse(Boolean response) {
						System.out.println("reponse:" + response);
						handler.sendEmptyMessage(DISMISS_DIALOG);
						// On success the screen closes. A false reply keeps it open with a toast,
						// and so does a network error.
						if (response) {
							myfinish();
						} else {
							MyToastInfo.ShowToast(EditUserInfoActivity.this,
									"请求失败，请重试!");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("sorry,Error");
						handler.sendEmptyMessage(DISMISS_DIALOG);
						MyToastInfo.ShowToast(EditUserInfoActivity.this, "请求失败，请重试!");
					}
				}, form);
		// The request is added to the application-wide queue, so its callbacks can still arrive
		// after this screen has closed.
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}
	
	// 移除该学生
		private void RemoveUserJSONByVolley() {
			// Follows the same flow as the save request but sends the class id from the "cid"
			// extra along with "uid". A true reply closes the screen.
			handler.sendEmptyMessage(SHOW_DIALOG);
			Map<String, String> form = new HashMap<String, String>();
			form.put("appKey", "YOUR_APP_KEY");
			form.put("v", ConfigInfo.apk_version_v);
			form.put("method", ConfigInfo.removeUserInfoMethod());
			form.put("cid", getIntent().getStringExtra("cid"));
			form.put("uid",getIntent().getStringExtra("uid"));
			form.put("sessionId", MyApplication.getInstance().getUserData()
					.getSessionId());
			String sign = SignUtils.sign(form, Arrays.asList("password"),
					"YOUR_APP_SECRET");
			form.put("sign", sign);
			System.out.println(ConfigInfo.SERVER_URL);
			VolleyBooleanUtil jsonRequest = new VolleyBooleanUtil(ConfigInfo.SERVER_URL,
					new Response.Listener<Boolean>() {
						@Override
						public void onResponse(Boolean response) {
							System.out.println("reponse:" + response);
							handler.sendEmptyMessage(DISMISS_DIALOG);
							if (response) {
								myfinish();
							} else {
								MyToastInfo.ShowToast(EditUserInfoActivity.this, "请求失败，请重试!");
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							System.out.println("sorry,Error");
							handler.sendEmptyMessage(DISMISS_DIALOG);
							MyToastInfo.ShowToast(EditUserInfoActivity.this, "请求失败，请重试!");
						}
					}, form);
			MyApplication.getInstance().getRequestQueue().add(jsonRequest);
		}

	public void showTipsDialog() {
		// The same Dialog object is reused, but setContentView below inflates a fresh layout on
		// every call, so the lookups and listeners that follow always bind to the new views.
		if (dialog == null) {
			dialog = new Dialog(this);
		}
		dialog.setContentView(R.layout.dialog_offdata_layout);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		// Back and outside taps cannot close the dialog, so it ends only through the cancel or
		// confirm button.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		TextView titleText = (TextView) dialog
				.findViewById(R.id.dialog_offdata_title);
		TextView contentText = (TextView) dialog
				.findViewById(R.id.dialog_offdata_content);
		Button commitBtn = (Button) dialog
				.findViewById(R.id.dialog_offdata_commit_btn);
		Button cancelBtn = (Button) dialog
				.findViewById(R.id.dialog_offdata_cancel_btn);
		ProgressBar bar = (ProgressBar) dialog
				.findViewById(R.id.activity_offdata_progressbar);
		View lineView = dialog.findViewById(R.id.dialog_offdata_divider_line);
		titleText.setText("提示");
		String content = "您确认移除该学生吗？";
		dialog.setCanceledOnTouchOutside(false);
		cancelBtn.setVisibility(View.VISIBLE);
		commitBtn.setVisibility(View.VISIBLE);
		lineView.setVisibility(View.VISIBLE);
		cancelBtn.setText("取消");
		commitBtn.setText("确认");
		contentText.setText(content);
		contentText.setVisibility(View.VISIBLE);
		// The layout's progress bar is hidden because this dialog is only used as a yes/no prompt.
		bar.setVisibility(View.INVISIBLE);

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (dialog != null) {
					dialog.dismiss();
				}

			}
		});
		commitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the network check, so a missing connection gives
				// only a toast, and the admin must open the prompt again.
				if (dialog != null) {
					dialog.dismiss();
				}
				if(MyApplication.getInstance().checkNetworkConnection()){
					RemoveUserJSONByVolley();
				}else {
					MyToastInfo.ShowToast(EditUserInfoActivity.this, "请连网后再移除该学生");
				}
			
			}
		});
	}

}
