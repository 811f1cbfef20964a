/*
 * An underline indicator for a ViewPager. The width is split into one slot per page, and a bar is
 * drawn over the slot at current plus the scroll offset, so the bar glides while pages are
 * dragged. The view registers itself with the pager and passes every callback on to the optional
 * listener after updating itself.
 */
package com.torlaria.afterclass.view.tabIndicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 下划线页面指示器：下划线随页面滑动移动（常显，不淡出）；页面变化转给setOnPageChangeListener设置的监听
 */
public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int current;
	private float offset;
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;

	public UnderlinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xFF33B5E5);
	}

	public void setViewPager(ViewPager view) {
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = view;
		viewPager.addOnPageChangeListener(this);
		current = viewPager.getCurrentItem();
		offset = 0;
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	/** 调用方都设为不淡出：下划线常显 */
	public void setFades(boolean fades) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With no pager or no adapter the count is 0, and nothing is drawn.
		int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}
		float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
		// A width of 300 with 3 pages gives 100 px slots; at position 0 with offset 0.5 the bar
		// spans 50 to 150.
		float left = getPaddingLeft() + pageWidth * (current + offset);
		canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), paint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		current = position;
		offset = positionOffset;
		invalidate();
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// During a drag or settle, onPageScrolled already places the bar, so a selection is
		// applied directly only when the pager is idle; otherwise the bar would jump ahead of the
		// scroll.
		if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
			current = position;
			offset = 0;
			invalidate();
		}
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		scrollState = state;
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
