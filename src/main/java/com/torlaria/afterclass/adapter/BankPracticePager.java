/*
 * Supplies the two pages of a ViewPager and forwards data refreshes to them. instantiateItem
 * records the fragment actually attached at each position. update hands data straight to that
 * fragment once its view exists; otherwise it keeps one pending request, which finishUpdate
 * replays after each pager transaction.
 */
package com.torlaria.afterclass.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.torlaria.afterclass.fragment.BankPracticeFragment;
import com.torlaria.afterclass.model.KnowledgeItem;

import java.util.List;

/**
 * 题库选题的两页：0 分享题目，1 我的题目
 */
public class BankPracticePager extends FragmentPagerAdapter {

	/**
	 * Indexed by page position, so update accepts item 0 or 1 only; a slot stays null until
	 * instantiateItem has run for that page.
	 */
	private BankPracticeFragment[] fragments = new BankPracticeFragment[2];
	// 页面还没有生成时暂存的刷新请求，页面生成后再执行
	private int waitItem = -1;
	private int waitStyle = 0;
	private List<KnowledgeItem> waitData = null;

	public BankPracticePager(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return BankPracticeFragment.getFragmentInstance(position);
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// 记下实际使用的实例（重建后可能是恢复出来的旧实例）
		fragments[position] = (BankPracticeFragment) super.instantiateItem(container, position);
		return fragments[position];
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);
		// update clears the pending request itself once it is delivered; if the view is still
		// missing, the request stays pending for the next transaction.
		if (waitItem >= 0) {
			update(waitItem, waitStyle, waitData);
		}
	}

	/**
	 * 刷新第item页的数据
	 */
	public void update(int item, int intstyle, List<KnowledgeItem> data) {
		BankPracticeFragment fragment = fragments[item];
		if (fragment != null && fragment.getView() != null) {
			waitItem = -1;
			waitData = null;
			fragment.update(item, intstyle, data);
		} else {
			// Only one request is held, so a second call made before its page is ready replaces
			// the first, even when it targets the other page.
			waitItem = item;
			waitStyle = intstyle;
			waitData = data;
		}
	}
}
