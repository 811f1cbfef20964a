/*
 * Creates one question from photos and appends it to the draft file of the assignment being built.
 * The first fragment picks the question type and calls setTx, setTxStyle and changeFragment; the
 * second collects answers, difficulty, knowledge points and explanation photos. Each photo goes
 * through the camera and then the cropper screen; explanation photos go to the second fragment,
 * and question photos go to a horizontal list. On submit, all photos are uploaded on a background
 * thread. The returned file names and the answers are then posted, and the questions the server
 * returns are appended to the draft before the screen closes.
 */
package com.torlaria.afterclass.activity.teacher.practice;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.adapter.PhotoAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.fragment.ObjectiveFragment;
import com.torlaria.afterclass.fragment.SubjectiveFragment;
import com.torlaria.afterclass.log.LogDebugger;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.KnowledgePoint;
import com.torlaria.afterclass.model.Manswercard;
import com.torlaria.afterclass.model.ParentQuestion;
import com.torlaria.afterclass.model.PhotoCommitData;
import com.torlaria.afterclass.model.SubjectiveType;
import com.torlaria.afterclass.network.HttpConnecter;
import com.torlaria.afterclass.network.RequestExecutor;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyArrayUtil;
import com.torlaria.afterclass.util.APPUtil;
import com.torlaria.afterclass.util.BitmapUtil;
import com.torlaria.afterclass.util.FileCache;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.CustomProgressDialog;
import com.torlaria.afterclass.view.HorizontalListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拍照出题：先选题型（SubjectiveFragment），再拍题目照片、设置答案等（ObjectiveFragment），
 * 提交后新题目追加到草稿文件
 */
public class PhotoPracticeActivity extends FragmentActivity implements OnClickListener {

	private final int REQUEST_KNOWLEDGE = 1;// ObjectiveFragment 用 1 打开知识点
	/**
	 * Request codes for the camera app and the cropper screen; both are handled in
	 * onActivityResult.
	 */
	private final int REQUEST_CAMERA = 2;
	private final int REQUEST_CROPPER = 3;

	private CustomProgressDialog pdialog = null;
	private RelativeLayout actionbar = null;
	private Button rightBtn = null;// 提交
	private Button actionBarleftBtn = null;
	private TextView titleText = null;
	private LinearLayout searchLayout = null;
	private HorizontalListView contentListView = null;// 题目照片
	private PhotoAdapter contentAdapter = null;
	/**
	 * Local paths of cropped question photos, in the order they were taken. submit uploads them
	 * ahead of the explanation photos.
	 */
	private List<String> contentPhotos = new ArrayList<String>();
	private SubjectiveFragment subjectiveFragment = null;
	private ObjectiveFragment objectiveFragment = null;
	private PopupWindow popWindow = null;

	/**
	 * Stays null until a type is chosen, and goBack resets it to null. submit refuses to send
	 * while it is null.
	 */
	private String tx = null;// 题型名称
	private int txStyle = 0;// 0 无答题卡，1 单选，2 多选，3 判断
	private int photoType = 1;// 1 题目照片，2 解析照片

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_practice_layout);
		pdialog = new CustomProgressDialog(this);
		pdialog.setCanceledOnTouchOutside(false);
		pdialog.setCancelable(false);
		initview();
		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager already holds both fragments under these tags, so
		// they are looked up rather than added again. On a fresh start both are added, and the
		// answer fragment starts hidden.
		subjectiveFragment = (SubjectiveFragment) fm.findFragmentByTag("subjective");
		objectiveFragment = (ObjectiveFragment) fm.findFragmentByTag("objective");
		if (subjectiveFragment == null || objectiveFragment == null) {
			subjectiveFragment = new SubjectiveFragment();
			objectiveFragment = new ObjectiveFragment();
			fm.beginTransaction().add(R.id.photo_practice_fragment_layout, subjectiveFragment, "subjective")
					.add(R.id.photo_practice_fragment_layout, objectiveFragment, "objective")
					.hide(objectiveFragment).commit();
		}
	}

	private void initview() {
		actionbar = (RelativeLayout) findViewById(R.id.activity_photo_practice_bar);
		searchLayout = (LinearLayout) actionbar.findViewById(R.id.action_bar_edit_layout);
		rightBtn = (Button) actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn = (Button) actionbar.findViewById(R.id.action_bar_left_btn);
		titleText = (TextView) actionbar.findViewById(R.id.action_bar_title_text);
		contentListView = (HorizontalListView) findViewById(R.id.photo_practice_content_list);
		titleText.setText("拍照出题");
		titleText.setVisibility(View.VISIBLE);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("提 交");
		searchLayout.setVisibility(View.GONE);
		actionBarleftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		contentAdapter = new PhotoAdapter(this, contentPhotos, 1);
		contentListView.setAdapter(contentAdapter);
	}

	public int getGrade() {
		// Falls back to grade 1 when the caller passed no grade.
		return getIntent().getIntExtra("grade", 1);
	}

	/**
	 * 选好题型后切换到答案设置
	 */
	public void changeFragment(SubjectiveType type) {
		getSupportFragmentManager().beginTransaction().hide(subjectiveFragment).show(objectiveFragment).commit();
		// The answer fragment is shown, then given the type's style so that it can build the
		// matching inputs.
		objectiveFragment.updata(type.getStyle());
	}

	public void setTx(String tx) {
		this.tx = tx;
		titleText.setText(tx);
	}

	public void setTxStyle(int txStyle) {
		this.txStyle = txStyle;
	}

	/**
	 * 拍照，之后进入裁切界面；type 1 题目照片，2 解析照片
	 */
	public void cropperPicture(int type) {
		// The camera result carries no type, so the photo kind is stored here for the cropper
		// step. Every shot is written to the same camera.jpg, and each new photo replaces the
		// previous one.
		photoType = type;
		File file = new File(GlobalPar.getTeacherPhoto() + "camera.jpg");
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		try {
			startActivityForResult(intent, REQUEST_CAMERA);
		} catch (ActivityNotFoundException e) {
			MyToastInfo.ShowToast(this, "没有发现摄像头");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_KNOWLEDGE) {
			if (resultCode == RESULT_OK && data != null) {
				List<KnowledgePoint> points = data.getParcelableArrayListExtra("point");
				objectiveFragment.setKnowlegePoints(points);
			}
		} else if (requestCode == REQUEST_CAMERA) {
			// A cancelled camera shot does nothing. A successful one opens the cropper, which is
			// told which kind of photo it is cropping.
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(this, PhotoCropperActivity.class);
				intent.putExtra("type", photoType);
				startActivityForResult(intent, REQUEST_CROPPER);
			}
		} else if (requestCode == REQUEST_CROPPER) {
			// The cropper returns the photo's path and kind. Kind 2 (explanation) goes to the
			// answer fragment; any other value is added to the question photos.
			if (resultCode == RESULT_OK && data != null && data.getStringExtra("photo") != null) {
				String photo = data.getStringExtra("photo");
				if (data.getIntExtra("type", 1) == 2) {
					objectiveFragment.setPhotos(photo);
				} else {
					contentPhotos.add(photo);
					contentAdapter.changeData(contentPhotos);
				}
			} else if (resultCode == RESULT_CANCELED) {// 重拍
				cropperPicture(photoType);
			}
		}
	}

	/**
	 * 查看照片，可删除
	 */
	public void showPopWindow(final PhotoAdapter adapter, final int position) {
		View view = LayoutInflater.from(this).inflate(R.layout.activity_photo_practice_pop, null);
		popWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popWindow.setBackgroundDrawable(new ColorDrawable(0x000000));
		ImageView photoImg = (ImageView) view.findViewById(R.id.photo_practice_pop_img);
		// A bitmap too large to decode shows a toast, and the popup still opens without the image.
		try {
			photoImg.setImageBitmap(BitmapUtil.getSDCardBitmap2(adapter.getPicListStr().get(position), 1));
		} catch (OutOfMemoryError e) {
			MyToastInfo.ShowToast(this, "资源加载失败");
		}
		view.findViewById(R.id.photo_practice_pop_delete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is checked against the current list before removal, and the adapter
				// is refreshed afterwards.
				if (adapter.getPicListStr() != null && position < adapter.getPicListStr().size()) {
					adapter.getPicListStr().remove(position);
					adapter.change();
				}
				popWindow.dismiss();
			}
		});
		view.findViewById(R.id.photo_practice_pop_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popWindow.dismiss();
			}
		});
		popWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_left_btn:
			goBack();
			break;
		case R.id.action_bar_right_btn:
			submit();
			break;
		default:
			break;
		}
	}

	/**
	 * 设置答案时返回题型列表，否则退出
	 */
	private void goBack() {
		// A hidden answer fragment means the user is still choosing a type, so back leaves the
		// screen. Otherwise back returns to the type list and clears tx, so a type must be chosen
		// again before submitting.
		if (objectiveFragment.isHidden()) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		} else {
			getSupportFragmentManager().beginTransaction().hide(objectiveFragment).show(subjectiveFragment).commit();
			tx = null;
			titleText.setText("拍照出题");
		}
	}

	private void submit() {
		if (tx == null || objectiveFragment.isHidden()) {
			MyToastInfo.ShowToast(this, "请先选择题型");
			return;
		}
		if (contentPhotos.size() == 0) {
			MyToastInfo.ShowToast(this, "请拍摄题目照片");
			return;
		}
		final List<List<String>> rights = objectiveFragment.getRightOptionList();
		// Only answer-card types (style above 0) need answers, and each sub-question must have at
		// least one right option. For example, if the second of three lists is empty, the toast
		// names question 2.
		if (txStyle > 0) {
			if (rights == null) {
				MyToastInfo.ShowToast(this, "请设置正确答案");
				return;
			}
			for (int i = 0; i < rights.size(); i++) {
				if (rights.get(i).size() == 0) {
					MyToastInfo.ShowToast(this, "请设置第" + (i + 1) + "题的正确答案");
					return;
				}
			}
		}
		// 题目照片在前，解析照片在后，一次上传
		final List<File> files = new ArrayList<File>();
		for (String path : contentPhotos) {
			files.add(new File(path));
		}
		if (objectiveFragment.getPhotos() != null) {
			for (String path : objectiveFragment.getPhotos()) {
				files.add(new File(path));
			}
		}
		// The server returns one name per file in upload order, and contentNum splits them. With 2
		// question photos and 1 explanation photo, names [a, b, c] become question list [a, b] and
		// explanation list [c].
		final int contentNum = contentPhotos.size();
		pdialog.show();
		// The upload runs off the UI thread. Its result is handled back on the UI thread, where a
		// finishing activity is skipped so that no views of a closing screen are touched.
		RequestExecutor.doAsync(new Runnable() {
			@Override
			public void run() {
				final List<String> names = upLoadFiles(files);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) {
							return;
						}
						if (names == null) {
							pdialog.dismiss();
							MyToastInfo.ShowToast(PhotoPracticeActivity.this, "文件上传失败，请重试");
						} else {
							commitData(new ArrayList<String>(names.subList(0, contentNum)),
									new ArrayList<String>(names.subList(contentNum, names.size())), rights);
						}
					}
				});
			}
		});
	}

	/**
	 * 上传照片，返回服务器上的文件名（content0、content1…），失败返回null
	 */
	private List<String> upLoadFiles(List<File> files) {
		ArrayList<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("sessionId", MyApplication.getInstance().getUserData().getSessionId()));
		// When the configured upload address is empty, it is read from stored user data and kept
		// in ConfigInfo for later calls.
		if (ConfigInfo.UPLOAD_ANSWER == null || ConfigInfo.UPLOAD_ANSWER.trim().equals("")) {
			ConfigInfo.UPLOAD_ANSWER = APPUtil.getUserDataStr(this, "upload");
		}
		try {
			String response = HttpConnecter.post2(ConfigInfo.UPLOAD_ANSWER, formparams, files, null, false);
			// An empty response, a response containing "failure", a missing or blank contentN
			// entry for any file, or any exception all give null. The caller therefore receives
			// either a name for every file or nothing.
			if (response == null || response.trim().equals("") || response.trim().contains("failure")) {
				return null;
			}
			JSONObject json = new JSONObject(response);
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < files.size(); i++) {
				String value = JsonUtils.getStringValue(json, "content" + i);
				if (value == null || value.trim().equals("")) {
					return null;
				}
				names.add(value.trim());
			}
			return names;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 提交题目，服务器返回的新题目追加到草稿文件
	 */
	private void commitData(List<String> contentList, List<String> resolveList, List<List<String>> rights) {
		PhotoCommitData data = new PhotoCommitData();
		data.setTx(tx);
		data.setTxStyle(txStyle);
		// Type 1 marks an answer-card (objective) question and type 2 a subjective one. The number
		// of sub-questions is the number of answer lists; for example, three single-choice
		// sub-questions give num 3.
		data.setTxType(txStyle > 0 ? 1 : 2);
		// 小题数量以答案列表为准（换题型时数量控件不回调）；主观题不设小题数量
		data.setNum(txStyle > 0 ? rights.size() : 1);
		data.setDifLevel(objectiveFragment.getDifLevel());
		List<Integer> kids = new ArrayList<Integer>();
		List<String> knames = new ArrayList<String>();
		if (objectiveFragment.getKnowlegePoints() != null) {
			// Ids and names are collected into parallel lists, so index i in both refers to the
			// same knowledge point.
			for (KnowledgePoint point : objectiveFragment.getKnowlegePoints()) {
				kids.add(point.getId());
				knames.add(point.getName());
			}
		}
		data.setKids(kids);
		data.setKnames(knames);
		data.setContentList(contentList);
		data.setResolveList(resolveList);
		if (txStyle > 0) {
			// Each sub-question gets its own card. The cards share copies of the same option list
			// and hold that sub-question's right options.
			List<Manswercard> cards = new ArrayList<Manswercard>();
			for (int i = 0; i < rights.size(); i++) {
				Manswercard card = new Manswercard();
				card.setOptions(new ArrayList<String>(objectiveFragment.getOptionList()));
				card.setAnswers(new ArrayList<String>(rights.get(i)));
				cards.add(card);
			}
			data.setCards(cards);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("appKey", "YOUR_APP_KEY");
		params.put("v", ConfigInfo.apk_version_v);
		params.put("method", ConfigInfo.getSavePhotoItemMethod());
		params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
		params.put("uid", MyApplication.getInstance().getUserData().getUser().getUid());
		params.put("sid", MyApplication.getInstance().getUserData().getUser().getSubject());
		params.put("grade", "" + getGrade());
		params.put("data", JsonUtils.objectTostring13(data));
		// The signature is computed after every other field is put, so it covers the whole
		// request.
		params.put("sign", SignUtils.sign(params, null, "YOUR_APP_SECRET"));
		VolleyArrayUtil jsonRequest = new VolleyArrayUtil(ConfigInfo.SERVER_URL, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				LogDebugger.info("post response:" + response);
				if (isFinishing()) {
					return;
				}
				pdialog.dismiss();
				List<ParentQuestion> items = response == null ? null
						: JsonUtils.createJsonToListBean(response.toString(), ParentQuestion.class);
				// A null or empty array is reported as a failure, and the screen stays open.
				if (items == null || items.size() == 0) {
					MyToastInfo.ShowToast(PhotoPracticeActivity.this, "提交失败，请重试");
					return;
				}
				// The returned questions are appended to the creation screen's draft rather than
				// replacing it. That screen re-reads the file in onResume after this one finishes.
				String filePath = CreatePracticeActivity.getDraftPath();
				List<ParentQuestion> alldata = FileCache.readObjectPq(filePath);
				if (alldata == null) {
					alldata = new ArrayList<ParentQuestion>();
				}
				alldata.addAll(items);
				FileCache.writeObjectPq(filePath, alldata);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (!isFinishing()) {
					pdialog.dismiss();
					MyToastInfo.ShowToast(PhotoPracticeActivity.this, "提交失败，请重试");
				}
			}
		}, params);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key follows the same two-step behaviour as the action-bar button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
