/*
 * Pages num ClassInstanceFragment instances and records the tag each one is registered under, so
 * it can find them again to refresh or remove them. Returning POSITION_NONE makes every
 * notifyDataSetChanged reconsider all pages.
 */
package com.torlaria.afterclass.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.torlaria.afterclass.fragment.ClassInstanceFragment;

import java.util.ArrayList;
import java.util.List;

public class ClassPager extends FragmentPagerAdapter {

	private Context context = null;
	private int num;
	/**
	 * Tags in the order pages were instantiated, not by position, so tags.get(pos) in update
	 * matches page pos only when pages came up in order; an index past the end throws.
	 */
	private List<String> tags = null;
	private FragmentManager fm = null;

	public ClassPager(Context context, FragmentManager fm, int num) {
		super(fm);
		this.context = context;
		this.num = num;
		tags = new ArrayList<String>();
		this.fm = fm;
	}

	public void changeData(int num) {
		this.num = num;
		this.notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {

		return ClassInstanceFragment.getFragmentInstance(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return null;
	}

	@Override
	public int getCount() {
		return num;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		System.out.println("instantiateItem");
		// getItemId defaults to the position, so the recorded tag is the one the base class gives
		// this page.
		tags.add(makeFragmentName(container.getId(), (int) getItemId(position)));
		return super.instantiateItem(container, position);
	}

	// same tag format FragmentPagerAdapter uses for its fragments
	public String makeFragmentName(int viewId, int index) {
		return "android:switcher:" + viewId + ":" + index;
	}

	public void update(int pos) {
		Fragment fragment = fm.findFragmentByTag(tags.get(pos));
		if (fragment != null) {
			((ClassInstanceFragment) fragment).update(pos, getCount());
		}
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public void setFragments(int num) {
		if (tags != null) {
			FragmentTransaction ft = fm.beginTransaction();
			for (String str : tags) {
				Fragment fragment = fm.findFragmentByTag(str);
				if (fragment != null) {
					ft.remove(fragment);
				}
			}
			ft.commit();
			// Running the removals now means findFragmentByTag no longer returns the old
			// fragments, so after the refresh getItem builds fresh ones instead of the base class
			// reusing them.
			fm.executePendingTransactions();
			tags.clear();

		}

		this.num = num;
		this.notifyDataSetChanged();
	}
}
