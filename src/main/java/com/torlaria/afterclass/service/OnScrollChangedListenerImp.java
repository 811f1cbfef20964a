/*
 * Mirrors a scroll position onto one MyHScrollView: each reported change animates the held view to
 * the same horizontal and vertical offset.
 */
package com.torlaria.afterclass.service;

import com.torlaria.afterclass.view.MyHScrollView;

/**
 * 表头滚动时让列表行的 MyHScrollView 跟着滚动到同一位置
 */
public class OnScrollChangedListenerImp implements MyHScrollView.OnScrollChangedListener {

	private MyHScrollView mScrollView;

	public OnScrollChangedListenerImp(MyHScrollView scrollView) {
		mScrollView = scrollView;
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		// smoothScrollTo animates instead of jumping, so the follower can briefly trail the
		// source.
		mScrollView.smoothScrollTo(l, t);
	}
}
