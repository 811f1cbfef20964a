/*
 * Shows a school's header, passed in through the intent, above four tabbed pages held by
 * SchoolPager, and lets a user who is not in this school join it. Tab clicks and swipes both go
 * through the ViewPager. Each page change recolours the tabs and asks SchoolPager to update that
 * page's SchoolInstanceFragment, deferring the call until the fragment has a view. A successful
 * join rewrites the cached user data file, hides the join button and refreshes the current page.
 * The pages read getSid and getOptions from this activity.
 */
package com.torlaria.afterclass.activity.adminschool;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.fragment.SchoolInstanceFragment;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.UserData;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyBooleanUtil;
import com.torlaria.afterclass.util.FileCache;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.CircleImageView;
import com.torlaria.afterclass.view.CustomProgressDialog;
import com.torlaria.afterclass.view.tabIndicator.UnderlinePageIndicator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 学校主页：播报、老师、教研组、班级四个页面；未加入该校时可加入学校
 */
public class SchoolActivity extends FragmentActivity implements View.OnClickListener {

	private CustomProgressDialog pdialog = null;
	private RelativeLayout actionbar = null;
	private Button actionBarleftBtn = null;
	private Button rightBtn = null;
	private TextView titleText = null;
	private LinearLayout searchLayout = null;
	private CircleImageView icon = null;
	private TextView nameText = null;
	private TextView infoText = null;
	private Button joinBtn = null;//加入学校
	/**
	 * The tab views are in page order, so index i of this array is page i of the pager.
	 */
	private TextView[] tabs = null;
	private ViewPager viewPager = null;
	private UnderlinePageIndicator indicator = null;
	private SchoolPager pagerAdapter = null;
	private DisplayImageOptions options;

	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_layout);
		initview();
		initData();
	}

	private void initview() {
		actionbar = (RelativeLayout)findViewById(R.id.activity_school_bar);
		rightBtn = (Button)actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn = (Button)actionbar.findViewById(R.id.action_bar_left_btn);
		titleText = (TextView)actionbar.findViewById(R.id.action_bar_title_text);
		searchLayout = (LinearLayout)actionbar.findViewById(R.id.action_bar_edit_layout);
		icon = (CircleImageView)findViewById(R.id.activity_school_head_icon);
		nameText = (TextView)findViewById(R.id.activity_school_head_name);
		infoText = (TextView)findViewById(R.id.activity_school_head_info);
		joinBtn = (Button)findViewById(R.id.activity_school_join_btn);
		tabs = new TextView[]{(TextView)findViewById(R.id.activity_school_tab_record),
				(TextView)findViewById(R.id.activity_school_tab_teacher),
				(TextView)findViewById(R.id.activity_school_tab_tgroup),
				(TextView)findViewById(R.id.activity_school_tab_class)};
		viewPager = (ViewPager)findViewById(R.id.activity_school_viewpager);
		indicator = (UnderlinePageIndicator)findViewById(R.id.activity_school_indicator);
	}

	private void initData() {
		titleText.setText("学校信息");
		titleText.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.GONE);
		rightBtn.setVisibility(View.GONE);
		Drawable leftDrawable = getResources().getDrawable(R.drawable.back_bg);
		leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
		actionBarleftBtn.setCompoundDrawables(leftDrawable, null, null, null);
		actionBarleftBtn.setText("");
		actionBarleftBtn.setOnClickListener(this);
		joinBtn.setOnClickListener(this);

		// Shared image options that show the launcher icon for empty or failed loads; the pages
		// get them through getOptions.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.ic_launcher)
		.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
		.cacheOnDisc(true).considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(true)
		.build();

		// 学校信息来自上一界面
		nameText.setText(getIntent().getStringExtra("name"));
		infoText.setText(getIntent().getStringExtra("info"));
		String iconpath = getIntent().getStringExtra("icon");
		// A null or blank path shows the default school icon and nothing is loaded.
		if (iconpath != null && !iconpath.trim().isEmpty()) {
			ImageLoader.getInstance().displayImage(ConfigInfo.RESOURCE_BASE_URL+iconpath.trim(), icon, options, null);
		} else {
			icon.setImageResource(R.drawable.school_icon);
		}
		// 未加入或加入的是别的学校时才可加入
		String mySid = MyApplication.getInstance().getUserData().getUser().getSid();
		// The join button hides only when the user's trimmed sid equals this school's sid. A null
		// sid on either side leaves it visible.
		if (mySid != null && mySid.trim().equals(getSid())) {
			joinBtn.setVisibility(View.GONE);
		} else {
			joinBtn.setVisibility(View.VISIBLE);
		}

		for (TextView tab : tabs) {
			tab.setOnClickListener(this);
		}
		pagerAdapter = new SchoolPager(getSupportFragmentManager());
		// 四页都保留，页面的列表不会因销毁重建而丢失适配器
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(pagerAdapter);
		indicator.setViewPager(viewPager);
		indicator.setFades(false);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
				// A page is updated every time it is selected, not only the first time it is
				// shown.
				pagerAdapter.update(position);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		selectTab(0);
		// The pages don't exist yet at this point, so this call only records page 0 as waiting.
		pagerAdapter.update(0);
	}

	private void selectTab(int position) {
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setTextColor(i == position ? 0xFF57BB76 : 0xFF333333);
		}
	}

	/**
	 * Read from the intent on each call; used for the join check, the join request and by the
	 * pages.
	 */
	public String getSid() {
		return getIntent().getStringExtra("sid");
	}

	public DisplayImageOptions getOptions() {
		return options;
	}

	@Override
	public void onClick(View v) {
		if (v == actionBarleftBtn) {
			myfinish();
		} else if (v == joinBtn) {
			if (MyApplication.getInstance().checkNetworkConnection()) {
				JoinSchoolJSONByVolley();
			} else {
				MyToastInfo.ShowToast(this, "请连网后再进行处理");
			}
		} else {
			// A tab for the page already shown is ignored. Otherwise the pager moves, and
			// onPageSelected does the recolouring and the update.
			for (int i = 0; i < tabs.length; i++) {
				if (v == tabs[i] && viewPager.getCurrentItem() != i) {
					viewPager.setCurrentItem(i);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myfinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void myfinish() {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	/**
	 * 加入学校，成功后把学校写入本地用户信息
	 */
	private void JoinSchoolJSONByVolley() {
		handler.sendEmptyMessage(SHOW_DIALOG);
		Map<String, String> form = new HashMap<String, String>();
		form.put("appKey", "YOUR_APP_KEY");
		form.put("v", ConfigInfo.apk_version_v);
		form.put("method", ConfigInfo.joinSchoolMethod());
		form.put("uid", MyApplication.getInstance().getUserData().getUser().getUid());
		form.put("sid", getSid());
		form.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
		// The sign is computed over the form filled so far, so it is added after every other
		// field.
		String sign = SignUtils.sign(form, Arrays.asList("password"), "YOUR_APP_SECRET");
		form.put("sign", sign);
		VolleyBooleanUtil jsonRequest = new VolleyBooleanUtil(ConfigInfo.SERVER_URL,
				new Response.Listener<Boolean>() {
					@Override
					public void onResponse(Boolean response) {
						handler.sendEmptyMessage(DISMISS_DIALOG);
						if (response) {
							// Updates the in-memory user with this school's sid and name, then
							// writes the whole user data as JSON to userdata.txt under the app
							// root.
							UserData data = MyApplication.getInstance().getUserData();
							data.getUser().setSid(getSid());
							data.getUser().setsName(getIntent().getStringExtra("name"));
							FileCache.putStr(GlobalPar.getRoot() + "userdata.txt", JsonUtils.objectTostring14(data));
							// The button hides at once, which matches what the sid check in
							// initData shows on the next visit.
							joinBtn.setVisibility(View.GONE);
							MyToastInfo.ShowToast(SchoolActivity.this, "已加入学校");
							// 刷新当前页，老师页中出现自己后可设置学科
							pagerAdapter.update(viewPager.getCurrentItem());
						} else {
							MyToastInfo.ShowToast(SchoolActivity.this, "请求失败，请重试!");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						handler.sendEmptyMessage(DISMISS_DIALOG);
						MyToastInfo.ShowToast(SchoolActivity.this, "请求失败，请重试!");
					}
				}, form);
		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	/**
	 * Same show/hide handler as the other screens: a show while finishing is dropped, the dialog
	 * is built once as non-cancellable, and hiding acts only on a dialog that is showing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SHOW_DIALOG:
					if (SchoolActivity.this.isFinishing()) return;
					if (pdialog == null) {
						pdialog = new CustomProgressDialog(SchoolActivity.this);
						pdialog.setCanceledOnTouchOutside(false);
						pdialog.setCancelable(false);
					}
					if (!pdialog.isShowing()) {
						pdialog.show();
					}
					break;
				case DISMISS_DIALOG:
					if (pdialog != null && pdialog.isShowing()) {
						pdialog.dismiss();
					}
					break;
			}
		}
	};

	/**
	 * 四个SchoolInstanceFragment；页面还没生成时的刷新请求留到页面生成后执行
	 */
	private class SchoolPager extends FragmentPagerAdapter {
		/**
		 * Filled by instantiateItem with whatever fragment the base adapter returns, new or
		 * reattached, so update reaches the live instance.
		 */
		private SchoolInstanceFragment[] fragments = new SchoolInstanceFragment[4];
		/**
		 * -1 means nothing is pending; otherwise it holds the one page whose update must run at
		 * the next finishUpdate. A newer request replaces an older one.
		 */
		private int waitItem = -1;

		public SchoolPager(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each position gets its own instance from the factory. The base adapter calls this
			// only when no fragment with that page's tag exists yet.
			return SchoolInstanceFragment.getFragmentInstance(position);
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			fragments[position] = (SchoolInstanceFragment)super.instantiateItem(container, position);
			return fragments[position];
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			// Retries the pending page after the pager finishes an update. If that page's view is
			// still missing, update keeps waitItem set and the retry happens again next time.
			if (waitItem >= 0) {
				update(waitItem);
			}
		}

		public void update(int position) {
			// A fragment without a view cannot show data yet, so the position is stored instead. A
			// successful call clears any pending page.
			if (fragments[position] != null && fragments[position].getView() != null) {
				waitItem = -1;
				fragments[position].update(position);
			} else {
				waitItem = position;
			}
		}
	}
}
