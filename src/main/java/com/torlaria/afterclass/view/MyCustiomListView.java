/*
 * A ListView whose onInterceptTouchEvent returns true for every event, so from the first down
 * onwards each gesture is routed to the list's own handling for scrolling and item clicks.
 */
package com.torlaria.afterclass.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 拦截所有触摸事件的ListView，子项不接收触摸
 */
public class MyCustiomListView extends ListView {

	public MyCustiomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyCustiomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyCustiomListView(Context context) {
		super(context);

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		 return true;
	}
	
	
}
