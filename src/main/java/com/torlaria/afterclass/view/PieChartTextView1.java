/*
 * Draws a ring chart behind the TextView's own text. onDraw centres a thin white circle and, on a
 * slightly larger oval, one thick arc per positive value in angrleList, laid clockwise from twelve
 * o'clock in the colours from initView; it then draws a dividing line from the centre at each
 * running total. Values are degrees, so a closed ring needs them to sum to 360.
 */
package com.torlaria.afterclass.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torlaria.afterclass.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DrawAllocation")
public class PieChartTextView1 extends TextView {
	private Paint paint;
	/**
	 * Sweep angles in degrees; zero or negative entries are skipped by both drawing loops.
	 */
	private List<Integer> angrleList;
	private List<Integer> colorList;
	private int width = 0;
	private int height = 0;
	private int strokeWidth = 0;
	private Context context;
	private int degree =0;//旋转角度

	public PieChartTextView1(Context context) {
		super(context);
		initView(context);
	}

	public PieChartTextView1(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(context);
	}

	public PieChartTextView1(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	

	public int getDegree() {
		return degree;
	}

	public void setDegree(int degree) {
		this.degree = degree;
		invalidate();
	}

	public void setAngrleList(List<Integer> angrleList) {
		this.angrleList = angrleList;
		invalidate();
	}

	private void initView(Context context) {
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);// 设置画笔抗锯齿，不设置直接为锯齿
		paint.setStyle(Paint.Style.STROKE);
		colorList = new ArrayList<Integer>();
		colorList.add(getResources().getColor(R.color.fadeback_static_outer));
		colorList.add(getResources().getColor(R.color.fadeback_static_inner));
		// width is the radius of the coloured arcs and height the inset of the inner white ring,
		// both from dimension resources.
		width = getResources().getDimensionPixelSize(R.dimen.item_bar_height);
		height =getResources().getDimensionPixelSize(R.dimen.activity_padding_small);
		strokeWidth = getResources().getDimensionPixelSize(R.dimen.activity_padding_large);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		if (angrleList == null || angrleList.size() == 0) {
			super.onDraw(canvas);
			return;
		}
		// These locals are the view centre and shadow the radius fields, which are therefore read
		// through this.
		int width = getWidth() / 2;
		int height = getHeight() / 2;
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(getResources().getColor(R.color.white));
		paint.setStrokeWidth(strokeWidth/5);
		
		RectF rightOval1 = new RectF(width - this.width, height - this.width, this.width
				+ width, this.width + height);
		RectF rightOval2 = new RectF(width - this.width+this.height, height - this.width+this.height, this.width
				+ width-this.height, this.width + height-this.height);
		
		// Android measures arc angles clockwise from three o'clock, so 270 starts at the top and a
		// sweep of 360 closes the circle.
		canvas.drawArc(rightOval2, 270, 360, false, paint);
		
		int sumAgn = 0;//统计当前值之前所有的值总和sum
		for (int j = 0; j < angrleList.size(); j++) {
			if (angrleList.get(j) > 0) {

			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(colorList.get(j));
			paint.setStrokeWidth(strokeWidth);
			// Each arc starts where the previous positive one ended; e.g. [90, 270] draws from 270
			// sweeping 90 in the first colour, then from 0 sweeping 270 in the second.
			canvas.drawArc(rightOval1, (270+sumAgn)%360,
					 angrleList.get(j), false, paint);
			sumAgn +=angrleList.get(j);
			}
		}
		
		
		int ang = 0;
		// 设置分隔线画笔
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(getResources().getColor(R.color.bg_green));
		paint.setStrokeWidth(getResources().getDimension(R.dimen.margin_width));
		
		for (int i = 0; i < angrleList.size(); i++) {
			if(angrleList.get(i)>0){
			ang += angrleList.get(i);
			// The angle runs clockwise from the top, matching the arcs: x uses sin and y uses
			// minus cos, so 90 points right and 360 points up, and each line is 360 px long.
			float cos2 = (float) Math.cos(Math.toRadians(ang));
			float sin2 = (float) Math.sin(Math.toRadians(ang));
			float x2 = sin2 * 360;
			float y2 = -cos2 * 360;
			canvas.drawLine(width, height, width + x2, height + y2, paint);
			}
		}
		// Calling super last paints the TextView text over the chart.
		super.onDraw(canvas);
	}
	
	
}
