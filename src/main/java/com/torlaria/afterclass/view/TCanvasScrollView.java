/*
 * Vertical scroll container for the marking screen that turns horizontal flings into next or
 * previous navigation on CorrectActivity, which the constructor's context must be. A finger
 * touching down is intercepted so the gesture reaches this view's onTouchEvent. There a
 * GestureDetector watches for flings before ScrollView scrolls. Other tool types are not
 * intercepted and stay with the child views.
 */
package com.torlaria.afterclass.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.teacher.CorrectActivity;

/**
 * 自定义ScrollView,为了可以左右滑动翻页
 * 
 * 
 */
public class TCanvasScrollView extends ScrollView {
	private Context context;
	private GestureDetector mGestureDetector;
	/**
	 * Minimum horizontal travel in pixels for a fling to change the question, read from the same
	 * dimension resource as SCanvasScrollView.
	 */
	private final int FLING_MIN_DISTANCE = getResources().getDimensionPixelSize(R.dimen.activity_scrolview);
	/**
	 * Zero lets any fling with nonzero horizontal speed pass, so distance alone decides.
	 */
	private final int FLING_MIN_VELOCITY = 0;

	public TCanvasScrollView(Context context) {
		super(context);
		setVerticalScrollBarEnabled(true);
		initLayout(context);
	}

	public TCanvasScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setVerticalScrollBarEnabled(true);
		initLayout(context);
	}

	public TCanvasScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(true);
		initLayout(context);
	}

	public void initLayout(Context context) {
		this.context = context;
		mGestureDetector = new GestureDetector(context, new YScrollDetecotr());
	}

	// 重点是对MotionEvent的拦截与处理
	@SuppressLint("NewApi")
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		int toolType = ev.getToolType(0);
		
		System.out.println("info:"+ev.getPointerCount());
         boolean intercept=false;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (toolType == MotionEvent.TOOL_TYPE_FINGER) {
				intercept=true;
			} else {
				intercept=false;
			}

			break;

		default:
			break;
		}
		return intercept;

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Feeding the detector before ScrollView keeps fling detection and vertical scrolling
		// working on the same events.
		mGestureDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
	
	public void scrollToTop(){
		scrollTo(0, 0);
	}

	
	/**
	 * GestureDetector手势检测器
	 * 可以检测长按、双击、快速滑动、滑动、单击、轻击、按住（双击）、抛。主要是fling一个event
	 *
	 */
	class YScrollDetecotr extends GestureDetector.SimpleOnGestureListener {

		/**
		 * 检测用户的左右快速滑动手势.
		 * 
		 * @param e1
		 *            开始滑动时的ACTION_DOWN事件.
		 * @param e2
		 *            当前触发fling的移动事件.
		 * @param velocityX
		 *            x轴上的移动速度，像素/秒
		 * @param velocityY
		 *            y轴上的移动速度，像素/秒
		 * @return true如果事件被消耗
		 */

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A leftward fling longer than the minimum moves to the next question, and a rightward
			// one to the previous. Shorter flings change nothing but are still reported consumed.
			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				// Fling left
				((CorrectActivity) context).next();
			} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				// Fling right
				((CorrectActivity) context).pre();
			}
			return true;
		}
	}


	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
