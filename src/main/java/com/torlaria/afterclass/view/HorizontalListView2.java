/*
 * A HorizontalListView whose only member is the inflation constructor, passing context and
 * attributes through.
 */
package com.torlaria.afterclass.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 横向滚动列表（历史记录、知识点列表用）
 */
public class HorizontalListView2 extends HorizontalListView {

	public HorizontalListView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
