/*
 * A frame the user flicks upward to dismiss. The intercept step takes over a gesture once the
 * finger rises past the touch slop, and the touch handler then follows the finger with a negative
 * translation. On release the panel either slides off the top and hides, or springs back.
 */
package com.torlaria.afterclass.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 上滑收起的面板：内容为布局中的子View；向上拖动超过面板高度三分之一后松手，面板滑出并隐藏，否则弹回
 */
public class SlidingUpPanel extends FrameLayout {

	private final int touchSlop;
	private float downY;
	private boolean dragging;

	public SlidingUpPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getRawY();
			dragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && downY - ev.getRawY() > touchSlop) {
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			setTranslationY(Math.min(0, ev.getRawY() - downY));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A height of 300 gives a threshold of 100 by integer division, so a 120 px lift
			// dismisses the panel and a 90 px lift springs it back.
			if (-getTranslationY() > getHeight() / 3) {
				animate().translationY(-getHeight()).withEndAction(new Runnable() {
					@Override
					public void run() {
						setVisibility(GONE);
						setTranslationY(0);
					}
				});
			} else {
				animate().translationY(0);
			}
			break;
		}
		// 面板盖住的内容不接收触摸
		return true;
	}
}
