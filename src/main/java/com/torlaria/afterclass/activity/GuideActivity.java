/*
 * Shows a swipeable guide of three images with a circle page indicator, and the continue button is
 * shown only on the last page. Pressing the button writes isFirstIn=false to the "first_pref"
 * preferences, opens LoginActivity and finishes the guide. The pager adapter adds and removes the
 * same three prebuilt ImageViews instead of creating new pages.
 */
package com.torlaria.afterclass.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.view.tabIndicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity{

	private ViewPager guideVf;
	private CirclePageIndicator indicator;

	private LayoutInflater lif;

	/**
	 * Built once in onCreate and reused by the adapter. The list index equals the page position.
	 */
	private List<ImageView> pageInfo;


	private Button expriBtn;


	private final String SHAREDPREFERENCES_NAME = "first_pref";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guid_layout);
		guideVf = (ViewPager) findViewById(R.id.activity_guid_pager);
		indicator = (CirclePageIndicator) findViewById(R.id.activity_guid_indicator);
		lif=LayoutInflater.from(this);
		pageInfo = new ArrayList<ImageView>();

		expriBtn = (Button) findViewById(R.id.activity_guid_experience_btn);
		// Each page inflates its own copy of the item layout with no parent and keeps only the
		// inner ImageView.
		ImageView img1=(ImageView)lif.inflate(R.layout.activity_guide_item, null).findViewById(R.id.activity_guid_item_img);		
		img1.setImageResource(R.drawable.guide_1);
		pageInfo.add(img1);
		ImageView img2=(ImageView)lif.inflate(R.layout.activity_guide_item, null).findViewById(R.id.activity_guid_item_img);		
		img2.setImageResource(R.drawable.guide_2);
		pageInfo.add(img2);
		ImageView img3=(ImageView)lif.inflate(R.layout.activity_guide_item, null).findViewById(R.id.activity_guid_item_img);
		img3.setImageResource(R.drawable.guide_3);
		pageInfo.add(img3);



		expriBtn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// commit writes the flag synchronously, before the activity switches to login.
				SharedPreferences preferences = getSharedPreferences(
						SHAREDPREFERENCES_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				// 存入数据
				editor.putBoolean("isFirstIn", false);
				// 提交修改
				editor.commit();

				Intent iit =new Intent(GuideActivity.this,LoginActivity.class);
				startActivity(iit);
				// finish removes the guide from the back stack, so pressing Back from login does
				// not return here.
				finish();
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});

		PagerAdapter mPagerAdapter = new PagerAdapter(){

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Pages are the ImageViews themselves, so an identity comparison matches a page
				// object to its view.
				return view == object;
			}

			@Override
			public int getCount() {
				return pageInfo.size();
			}

			// Detaches the page's view when the pager drops it. The view stays in pageInfo so it
			// can be added again later.
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager)container).removeView(pageInfo.get(position));	
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				try {
					// A view still attached to another parent would make addView throw, so it is
					// removed from that parent first.
					if(pageInfo.get(position).getParent() == null){  
						container.addView(pageInfo.get(position));  
					}else{  
						((ViewGroup)pageInfo.get(position).getParent()).removeView(pageInfo.get(position));  
						container.addView(pageInfo.get(position));  
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The returned view is the key the pager later passes to isViewFromObject and
				// destroyItem.
				return pageInfo.get(position);
			}

			@Override
			public void startUpdate(View container) {}	

			@Override
			public void finishUpdate(View container) {}

			// Returning null means no pager state survives when the activity is recreated.
			@Override
			public Parcelable saveState() {return null;}

			@Override
			public void restoreState(Parcelable state, ClassLoader arg1) {}

		};	
		guideVf.setAdapter(mPagerAdapter);
		// The page-change listener is attached to the indicator after the indicator is bound to
		// the pager.
		indicator.setViewPager(guideVf);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Position 2 is the last of the three zero-based pages. For example, swiping back
				// from page 2 to page 1 hides the button again.
				if (position == 2) {
					expriBtn.setVisibility(View.VISIBLE);
				} else {
					expriBtn.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});

	}

}
