/*
 * A vertical ScrollView that also turns horizontal finger flings into next or previous question
 * calls on its host PreViewPracticeActivity. It intercepts only a finger's down event, so a stylus
 * touch goes to the child views, while a finger gesture comes to onTouchEvent, which feeds the
 * GestureDetector and then the normal scrolling.
 */
package com.torlaria.afterclass.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.teacher.practice.PreViewPracticeActivity;

/**
 * 左右滑动切换上一题/下一题的ScrollView
 */
public class PreCanvasScrollView extends ScrollView {

	/**
	 * 滑动的距离大小
	 */
	private final int FLING_MIN_DISTANCE = getResources()
			.getDimensionPixelSize(R.dimen.activity_scrolview);
	/**
	 * 滑动的速度大小
	 */
	private final int FLING_MIN_VELOCITY = 0;

	/**
	 * 滑动监听
	 */
	private GestureDetector mGestureDetector;

	private Context context;

	public PreCanvasScrollView(Context context) {
		super(context);
		this.setVerticalScrollBarEnabled(true);
		initLayout(context);
	}

	public PreCanvasScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setVerticalScrollBarEnabled(true);
		initLayout(context);
	}

	public PreCanvasScrollView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.setVerticalScrollBarEnabled(true);
		initLayout(context);
	}

	public void initLayout(Context context) {

		this.context = context;
		mGestureDetector = new GestureDetector(context,
				new YScrollDetecotr());
	}

	/**
	 * 当手指按下ScrollView时拦截触摸事件
	 */
	@Override
	@SuppressLint("NewApi")
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercept = false;
		int action = ev.getAction();
		// Only the first pointer's tool type decides whether the gesture is taken from the
		// children.
		int toolType = ev.getToolType(0);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (toolType == MotionEvent.TOOL_TYPE_FINGER) {
				intercept = true;
			}
			break;
		}
		return intercept;
	}

	/**
	 * 这里是如果监听到滑动就做处理 
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector's result is ignored, so every event still reaches ScrollView's own handling
		// and a fling can both switch questions and scroll.
		mGestureDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	/**
	 * 滚动到ScrollView顶部
	 */
	public void scrollToTop() {
		int x = 0, y = 0;
		this.scrollTo(x, y);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * 左右滑动的监听
	 * 
	 */
	class YScrollDetecotr extends GestureDetector.SimpleOnGestureListener {
		/**
		 * A leftward swipe longer than FLING_MIN_DISTANCE calls next() and a rightward one pre();
		 * with FLING_MIN_VELOCITY at 0 any nonzero horizontal speed passes. The context must be a
		 * PreViewPracticeActivity.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// 下一题
			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				((PreViewPracticeActivity) context).next();
			}
			// 上一题
			else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				((PreViewPracticeActivity) context).pre();
			}

			return true;

		}

	}

}
