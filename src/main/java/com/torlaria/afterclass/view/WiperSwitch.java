/*
 * A toggle drawn as a rounded track with a round thumb. A tap ends in performClick, which asks for
 * the opposite state. A drag past the touch slop moves the thumb with the finger and, on release,
 * asks for whichever side of the midpoint the finger ended on. Both requests go through change,
 * which either leaves the decision to the click listener or flips the state itself, and then
 * reports to the change listener.
 */
package com.torlaria.afterclass.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 开关按钮：点击或左右拖动切换开/关
 */
public class WiperSwitch extends View {

	/**
	 * 开关状态改变后回调，checkState为改变后的状态
	 */
	public interface OnChangedListener {
		void OnChanged(WiperSwitch wiperSwitch, boolean checkState);
	}

	/**
	 * 点击（或拖到另一侧）时回调，checkState为点击前的状态，由调用方决定新状态；未设置时开关自行切换
	 */
	public interface OnClicklistener {
		void OnClicklisetner2(WiperSwitch wiperSwitch, boolean checkState);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final int touchSlop;
	private boolean checked = false;
	private boolean dragging = false;
	private float downX, nowX;
	private OnChangedListener changedListener;
	private OnClicklistener clicklistener;

	public WiperSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		invalidate();
	}

	public void setOnChangedListener(OnChangedListener listener) {
		changedListener = listener;
	}

	public void setClicklistener(OnClicklistener listener) {
		clicklistener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The default size is 52 by 30 dp, and resolveSize lets an exact or tighter parent size
		// win.
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		if (w <= h) {
			return;
		}
		float r = h / 2;
		// While dragging, the thumb centre follows the finger, clamped to r through w − r; with w
		// 100 and h 40, a finger at 95 draws the thumb at 80.
		float thumbX = dragging ? Math.max(r, Math.min(w - r, nowX)) : (checked ? w - r : r);
		paint.setColor(thumbX > w / 2 ? 0xFF4CD964 : 0xFFCCCCCC);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setColor(0xFFFFFFFF);
		canvas.drawCircle(thumbX, r, r - 2, paint);
	}

	@Override
	public boolean performClick() {
		super.performClick();
		change(!checked);
		return true;
	}

	/**
	 * 用户要求切换到want状态
	 */
	private void change(boolean want) {
		if (want != checked) {
			// With a click listener set, the state is not changed here, so the change listener
			// reports the old state unless the click listener called setChecked.
			if (clicklistener != null) {
				clicklistener.OnClicklisetner2(this, checked);
			} else {
				checked = want;
			}
			if (changedListener != null) {
				changedListener.OnChanged(this, checked);
			}
		}
		// This redraws even when nothing changed, so a thumb released on its own side returns from
		// its dragged position.
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = nowX = event.getX();
			dragging = false;
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			nowX = event.getX();
			if (Math.abs(nowX - downX) > touchSlop) {
				dragging = true;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				change(nowX > getWidth() / 2f);
			} else {
				performClick();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			invalidate();
			break;
		}
		return true;
	}
}
