/*
 * A HorizontalScrollView that passes each scroll-position change to every registered observer, in
 * the order they were added, after the base class has handled it. A header scroller can use this
 * to move the row scrollers along with it.
 */
package com.torlaria.afterclass.view;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 滚动变化时通知观察者的HorizontalScrollView（表头带动各行同步滚动）
 */
public class MyHScrollView extends HorizontalScrollView {

	/**
	 * 滚动观察者
	 */
	public interface OnScrollChangedListener {
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	/**
	 * Observers can only be added here and are never removed, so each one keeps being called for
	 * the life of the view.
	 */
	private final List<OnScrollChangedListener> listeners = new ArrayList<OnScrollChangedListener>();

	public MyHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		for (OnScrollChangedListener listener : listeners) {
			listener.onScrollChanged(l, t, oldl, oldt);
		}
	}

	public void AddOnScrollChangedListener(OnScrollChangedListener listener) {
		listeners.add(listener);
	}
}
