/*
 * AdapterView that creates a child for every adapter item at once, lays the children out left to
 * right, and scrolls its own content with scrollTo. A data change sets dataChanged and requests
 * layout. The next onMeasure rebuilds all children, then onLayout places them, computes maxX and
 * applies any pending setSelection; every scroll position passes through clamp. Touch events go
 * first to a GestureDetector that drags, flings through the Scroller, and turns single taps into
 * item clicks. Once a drag starts, the children get one cancel event and nothing after it.
 */
package com.torlaria.afterclass.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 横向滚动列表：适配器的各项从左到右依次排列，可拖动、快速滑动，点击某项回调OnItemClickListener
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/**
	 * Set by the observer; onMeasure rebuilds the children only while it is true.
	 */
	private boolean dataChanged = false;
	private boolean scrolling = false;	//本次手势是否在横向拖动
	private int maxX = 0;				//最大滚动距离
	private int selection = -1;			//待滚动到的位置
	private final Scroller scroller;
	private final GestureDetector detector;

	/**
	 * Invalidation is treated the same as a change: both rebuild every child.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops a running fling so the content stays under the finger.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				scrolling = true;
				// Stops parents such as a vertical list from taking the gesture once a horizontal
				// drag begins.
				getParent().requestDisallowInterceptTouchEvent(true);
				// distanceX is the previous position minus the current one, so dragging left is
				// positive and moves the content to a higher scroll offset.
				scrollTo(clamp(getScrollX() + (int) distanceX), 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated because scroll offsets grow opposite to the finger's motion.
				// The fling is bounded to 0..maxX and locked vertically, and computeScroll
				// advances it each frame.
				scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxX, 0, 0);
				postInvalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Adding the scroll offset moves the tap into content coordinates, the same space
				// as the children's left and right edges.
				int x = (int) e.getX() + getScrollX();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight()) {
						// The child index equals the adapter position because onMeasure adds one
						// child per item in order; a tap in padding or past the last item hits no
						// child.
						performItemClick(child, i, adapter.getItemId(i));
						break;
					}
				}
				return true;
			}
		});
	}

	private int clamp(int x) {
		return Math.max(0, Math.min(maxX, x));
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// Resets the scroll and forces a full rebuild; a null adapter leaves no children.
		scrollTo(0, 0);
		observer.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * 滚动到指定位置的项
	 */
	@Override
	public void setSelection(int position) {
		selection = position;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (dataChanged) {
			dataChanged = false;
			removeAllViewsInLayout();
			// Each item is requested with a null convertView, so no view is reused and the whole
			// adapter is built at once.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				View child = adapter.getView(i, null, this);
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				addViewInLayout(child, -1, lp == null ? generateDefaultLayoutParams() : lp, true);
			}
		}
		int padV = getPaddingTop() + getPaddingBottom();
		int h = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// A fixed width is used exactly, while WRAP or MATCH widths are measured
			// unconstrained, so each child takes its natural width; heights follow the normal
			// child spec inside the vertical padding.
			child.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					getChildMeasureSpec(heightMeasureSpec, padV, lp.height));
			h = Math.max(h, child.getMeasuredHeight());
		}
		// Width comes from the parent's spec; height wraps the tallest child plus the vertical
		// padding.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(h + padV, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// For example, three 200 px children with no padding in a 500 px view give maxX = 600 -
		// 500 = 100; content narrower than the view gives 0.
		maxX = Math.max(0, x + getPaddingRight() - (r - l));
		int scrollX = getScrollX();
		if (selection >= 0 && selection < getChildCount()) {
			// Puts the selected child's left edge at the left padding; clamp then limits the
			// offset, so an item near the end may sit further right.
			scrollX = getChildAt(selection).getLeft() - getPaddingLeft();
		}
		// A pending selection is used by one layout pass only.
		selection = -1;
		scrollTo(clamp(scrollX), 0);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			// Each frame reads the Scroller's position and asks for another frame until the fling
			// ends.
			scrollTo(clamp(scroller.getCurrX()), 0);
			postInvalidate();
		}
	}

	/**
	 * 手势先交给滚动检测；开始横向拖动后取消子项的按下状态，不再分发给子项
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Each gesture starts as not dragging, so a tap after an earlier drag reaches the
			// children again.
			scrolling = false;
		}
		boolean wasScrolling = scrolling;
		detector.onTouchEvent(ev);
		// Until a drag begins, events go to the children as usual. On the event where dragging
		// starts, they get one ACTION_CANCEL copy so pressed states clear, and later events are
		// not passed to them.
		if (!scrolling) {
			super.dispatchTouchEvent(ev);
		} else if (!wasScrolling) {
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
		}
		// Always reports the event as handled, so the rest of the gesture keeps arriving here.
		return true;
	}
}
