/*
 * Builds a minus button, a number label and a plus button in code and keeps an int count within
 * inclusive bounds. A click computes the next value, drops it if it is out of range, and otherwise
 * shows it and notifies the listener. setNum and the bound setters change state with no range
 * check and no callback.
 */
package com.torlaria.afterclass.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 加减数量控件："- 数量 +"，点击加减按钮时数量在[最小值,最大值]内变化并回调OnNumChangeListener
 */
public class AddAndSubView extends LinearLayout implements View.OnClickListener {

	/**
	 * 数量变化监听（只在点击加减按钮时回调）
	 */
	public interface OnNumChangeListener {
		void onNumChange(View view, int num);
	}

	private final Button subBtn;
	private final Button addBtn;
	private final TextView numText;
	private int num = 0;
	private int minNum = 0;
	private int maxNum = Integer.MAX_VALUE;
	private OnNumChangeListener listener;

	public AddAndSubView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// 36 dp converted to pixels sets the square button size and the label width.
		int size = (int) (36 * getResources().getDisplayMetrics().density);
		subBtn = new Button(context);
		subBtn.setText("-");
		numText = new TextView(context);
		numText.setGravity(Gravity.CENTER);
		addBtn = new Button(context);
		addBtn.setText("+");
		addView(subBtn, new LayoutParams(size, size));
		addView(numText, new LayoutParams(size, LayoutParams.WRAP_CONTENT));
		addView(addBtn, new LayoutParams(size, size));
		subBtn.setOnClickListener(this);
		addBtn.setOnClickListener(this);
		// Shows the starting value 0 in the label.
		setNum(num);
	}

	@Override
	public void onClick(View v) {
		int n = v == addBtn ? num + 1 : num - 1;
		// With minNum 0 and num 0, a minus click computes -1 and is ignored. At Integer.MAX_VALUE,
		// num + 1 wraps negative and fails the minNum check when minNum is 0 or more. A value set
		// outside the range through setNum changes on a click only if that one step lands inside
		// the range.
		if (n < minNum || n > maxNum) {
			return;
		}
		setNum(n);
		if (listener != null) {
			// The listener gets this whole view and the new value, not the clicked button.
			listener.onNumChange(this, num);
		}
	}

	/**
	 * Neither clamps to the bounds nor notifies the listener.
	 */
	public void setNum(int num) {
		this.num = num;
		numText.setText(String.valueOf(num));
	}

	public int getNum() {
		return num;
	}

	public void setMaxNum(int maxNum) {
		// Changing a bound does not adjust the current num.
		this.maxNum = maxNum;
	}

	public void setMinNum(int minNum) {
		this.minNum = minNum;
	}

	/**
	 * 是否响应加减按钮
	 */
	public void setViewListener(boolean enable) {
		// Only enables or disables the two buttons; the listener and the number stay as they are.
		subBtn.setEnabled(enable);
		addBtn.setEnabled(enable);
	}

	public void setOnNumChangeListener(OnNumChangeListener listener) {
		this.listener = listener;
	}
}
