/*
 * Vertical scroll container that turns horizontal flings into question navigation on
 * DoHomeWorkActivity, which the constructor's context must be. A finger touching down is
 * intercepted, so the whole gesture reaches this view's onTouchEvent. There a GestureDetector
 * watches for flings before ScrollView scrolls. Touches from other tool types are never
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
import com.torlaria.afterclass.activity.student.DoHomeWorkActivity;

/**
 * 自定义ScrollView,为了可以左右滑动翻页
 * 
 *
 */
public class SCanvasScrollView extends ScrollView {
	private Context context;
	private GestureDetector mGestureDetector;
	/**
	 * Minimum horizontal travel in pixels for a fling to turn the page. It is read from a
	 * dimension resource while the field initialisers run during construction.
	 */
	private final int FLING_MIN_DISTANCE = getResources()
			.getDimensionPixelSize(R.dimen.activity_scrolview);
	private final int FLING_MIN_VELOCITY = 0;

	public SCanvasScrollView(Context context) {
		super(context);
		setVerticalScrollBarEnabled(true);
		initLayout(context);
	}

	public SCanvasScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setVerticalScrollBarEnabled(true);
		initLayout(context);
	}

	public SCanvasScrollView(Context context, AttributeSet attrs) {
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
		System.out.println("getSize():"+ev.getSize());
        boolean intercept=false;
		// Only ACTION_DOWN can set intercept. ScrollView's own drag-interception logic is not
		// called, so a stylus or other non-finger tool that lands on a child keeps delivering its
		// events to that child.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			System.out.println("info:" + ev.getPointerCount());
			if (toolType == MotionEvent.TOOL_TYPE_FINGER) {
				intercept=true;
			} else {
				intercept=false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			break;
		default:
			break;
		}
		return intercept;

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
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
			// Because the minimum velocity is zero, distance alone decides. Example: with a 100 px
			// minimum, a fling from x=500 to x=350 moves 150 px left and calls next(), and the
			// reverse calls pre(). A 60 px fling does neither but is still reported consumed.
			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				// Fling left  显示下一题目 
				((DoHomeWorkActivity) context).next();
			} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				// Fling right 显示上一题目
				((DoHomeWorkActivity) context).pre();
			}
			return true;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
