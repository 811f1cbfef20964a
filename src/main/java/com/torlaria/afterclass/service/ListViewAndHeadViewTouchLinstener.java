/*
 * Touch listener that forwards every event it gets on a row or header view to a
 * HorizontalScrollView found by id inside the header layout, so the header scrolls horizontally
 * with the finger.
 */
package com.torlaria.afterclass.service;

import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * 把列表（或表头）上的触摸事件交给表头中的 HorizontalScrollView，横向拖动时表头滚动，各行随之同步
 */
public class ListViewAndHeadViewTouchLinstener implements View.OnTouchListener {

	private int scrollViewId;
	private LinearLayout headLayout;

	public ListViewAndHeadViewTouchLinstener(int scrollViewId, LinearLayout headLayout) {
		this.scrollViewId = scrollViewId;
		this.headLayout = headLayout;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The scroll view is looked up again on every event; an id that is not inside headLayout
		// yields null and a NullPointerException on the next line.
		HorizontalScrollView headScrollView = (HorizontalScrollView) headLayout.findViewById(scrollViewId);
		headScrollView.onTouchEvent(event);
		// Returning false leaves the event unconsumed, so the touched view still handles it as
		// usual.
		return false;
	}
}
