/*
 * A freehand marking surface: touches build a smoothed path that, when the finger lifts, is
 * painted into an off-screen bitmap with either a red pen paint or an erasing paint and recorded
 * as a DrawPath in saveCorrectTrail. A list passed to setCorrectTrail is replayed into the same
 * bitmap on the next draw and then dropped. onDraw shows the bitmap plus the stroke still in
 * progress. Drawing needs setCandraw(true) and a live bitmap and canvas; recycleBitmap ends both.
 */
package com.torlaria.afterclass.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.student.DoHomeWorkActivity;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.DrawPath;
import com.torlaria.afterclass.model.MyPath;

import java.util.ArrayList;
import java.util.List;

public class CameraCanvasView extends View {
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Paint mPaint; // 画笔
	private Paint rubPaint = null;// 橡皮
	private int color = Color.RED;
	private MyPath mPath = null; // 当前路径
	private float mX;// 点的当前位置，X,Y轴坐标
	private float mY;
	/**
	 * Strokes waiting to be replayed into the bitmap; onDraw consumes them once and then sets this
	 * field to null.
	 */
	private List<DrawPath> correctTrail = null;// 修改后的标准轨迹
	/**
	 * Every stroke finished by touch_up is appended here with flag 1 for pen or 2 for eraser;
	 * onDraw creates the list empty if it is null.
	 */
	private List<DrawPath> saveCorrectTrail = null;// 保存修改后的标准轨迹
	private Context context;
	private boolean isCandraw = false;
	/**
	 * Raw event coordinates of the latest touch, used as the centre of the eraser cursor circle.
	 */
	float bmpX;// bitmap的x值
	float bmpY;// bitmap的y值
	private int screenWidth;
	private int screenHeight;
	private boolean isRubber = false;// 是否使用橡皮
	/**
	 * Counts down, move and up events handled while drawing; init, clearScreen, recycleBitmap and
	 * detaching all reset it to 0.
	 */
	private int touchNum = 0;// 触摸次数

	/**
	 * Field initialisers run after the View super constructor, so getResources() is already
	 * available here.
	 */
	private float paintStrokeWidth = getResources().getDimensionPixelSize(
			R.dimen.margin_small2);
	private int rubberStrokeWidth = getResources().getDimensionPixelSize(
			R.dimen.margin_width2);

	public CameraCanvasView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public CameraCanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public CameraCanvasView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		init();
	}

	public List<DrawPath> getCorrectTrail() {
		return correctTrail;
	}

	/**
	 * Only stores the list; the invalidate makes onDraw replay it into the bitmap.
	 */
	public void setCorrectTrail(List<DrawPath> correctTrail) {
		this.correctTrail = correctTrail;
		invalidate();
	}

	public List<DrawPath> getSaveCorrectTrail() {
		return saveCorrectTrail;
	}

	public void setSaveCorrectTrail(List<DrawPath> saveCorrectTrail) {
		this.saveCorrectTrail = saveCorrectTrail;
	}

	/**
	 * 初始化设置画布
	 */
	public void init() {
		try {
			touchNum = 0;
			setFocusable(true);

			// The backing bitmap has a fixed size taken from dimension resources, not the view's
			// measured size, so strokes outside it are not kept.
			screenWidth = getResources().getDimensionPixelSize(R.dimen.big_width);
			screenHeight = getResources().getDimensionPixelSize(R.dimen.big_heith);
			// 添加透明度设置
			mBitmap = Bitmap.createBitmap(screenWidth, screenHeight,Bitmap.Config.ARGB_4444);
			mCanvas = new Canvas(mBitmap); // 所有mCanvas画的东西都被保存在了mBitmap中
			mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			//准备mPath
			mPath = new MyPath();

			initPaint(color);
			initRubberPaint();

		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			// After an OutOfMemoryError the bitmap or canvas may be null, which onDraw and
			// onTouchEvent check before drawing.
			MyToastInfo.ShowToast(context, "画板加载失败，请重试");
		}

	}

	/**
	 * 初始化默认画笔
	 */
	private void initPaint(int color) {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(paintStrokeWidth);
		mPaint.setFilterBitmap(true);// 位图过滤
		mPaint.setColor(Color.RED);
	}

	/**
	 * 初始化橡皮擦画笔rubPaint
	 */
	private void initRubberPaint() {
		rubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rubPaint.setStyle(Paint.Style.STROKE);
		rubPaint.setStrokeJoin(Paint.Join.ROUND);
		rubPaint.setStrokeCap(Paint.Cap.ROUND);
		rubPaint.setFilterBitmap(true);// 位图过滤
		rubPaint.setColor(Color.BLACK);// 为rubpaint设置颜色
		// 可以方便地把两张图片按照某种特定的方式叠加/混合
		rubPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));// 设置图形重叠时的处理方式
		// 抗抖动
		rubPaint.setDither(true);
		// 橡皮擦绘制宽度
		rubPaint.setStrokeWidth(rubberStrokeWidth * 6);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 将前面已经画过得显示出来
		if (mBitmap != null) {
			// The list must exist before the replay loop below and before touch_up appends to it.
			if (saveCorrectTrail == null) {
				saveCorrectTrail = new ArrayList<DrawPath>();
			}
			if (correctTrail != null && correctTrail.size() > 0) {// 先执行加载的已有路径轨迹
				// 逐条绘制保存的标准路径轨迹
				if (mCanvas != null) {
					for (DrawPath drawPath : correctTrail) {
						// Flag 2 erases through the DST_OUT paint and flag 1 draws with the pen
						// paint; any other flag is not painted.
						if (drawPath.getFlag().intValue() == 2) {
							// 橡皮擦路径轨迹
							mCanvas.drawPath(drawPath.getPath(), rubPaint);
						} else if (drawPath.getFlag().intValue() == 1) {
							mCanvas.drawPath(drawPath.getPath(), mPaint);
						}
						// Only a teacher's view copies replayed strokes into saveCorrectTrail, so
						// for a teacher the saved list holds the loaded strokes followed by new
						// ones, while for others it holds only new strokes.
						if (MyApplication.isTeacher) {
							saveCorrectTrail.add(drawPath);
						}
					}
					// Emptying and dropping the list makes each loaded stroke reach the bitmap
					// once rather than on every redraw; the caller's list object is emptied too.
					correctTrail.clear();
					correctTrail = null;
				}
			}

			// 载入的轨迹已画进位图，再显示位图
			canvas.drawBitmap(mBitmap, 0, 0, null);
			if (mPath != null && mCanvas != null) {
				if (isRubber) {// 执行橡皮擦操作
					// Eraser strokes are applied straight to the bitmap on every frame, because
					// DST_OUT removes the bitmap's own pixels along the path.
					mCanvas.drawPath(mPath, rubPaint);
					mPaint.setColor(Color.GRAY);
					// Radius rubberStrokeWidth*3 is half the eraser stroke width
					// rubberStrokeWidth*6, so the grey circle outlines the area being erased; the
					// pen branch resets the colour to red.
					canvas.drawCircle(bmpX, bmpY, rubberStrokeWidth * 3, mPaint);// 在触摸位置绘制橡皮擦圆圈
				} else {
					mPaint.setColor(Color.RED);
					mPaint.setStrokeWidth(paintStrokeWidth);
					// The pen stroke in progress is drawn only to the screen canvas; it reaches
					// the bitmap in touch_up.
					canvas.drawPath(mPath, mPaint);
				}
				// 画轨迹时不在画小圆，防止轨迹显示不出来
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// For a student every lift calls showDeletView, even when drawing is disabled, so the
		// context must then be a DoHomeWorkActivity.
		if (!MyApplication.isTeacher && event.getAction() == MotionEvent.ACTION_UP) {
			((DoHomeWorkActivity) context).showDeletView();
		}
		if (isCandraw && mCanvas != null) {
			float x = event.getX();
			float y = event.getY();
			bmpX = x;
			bmpY = y;
			// Down and move add the scroll offset so the points land in bitmap coordinates when
			// the view is scrolled.
			int scrollY = getScrollY();// 滚动的距离
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_start(x, scrollY + y);
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(x, scrollY + y);
				break;
			case MotionEvent.ACTION_UP:
				touch_up(x, y);
				break;
			}
		}

		return true;
	}

	public void touch_start(float x, float y) {
		mPath = new MyPath();// 每一次手指点下都新建一个画笔路径
		if (mPaint == null) {
			initPaint(Color.RED);
		}
		touchNum++;
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
		invalidate();
	}

	public void touch_move(float x, float y) {
		touchNum++;
		// Each move curves from the previous point towards the midpoint of the old and new points,
		// with the old point as control; e.g. from (10,10) to (30,50) the segment ends at (20,30),
		// which smooths the line.
		mPath.quadTo(mX, mY, (mX + x) / 2, (mY + y)*0.5f);// 记住要加个括号,否则先值相加后，然后再除以2
		mX = x;
		mY = y;
		invalidate(); // invalidate()这个函数执行的时候就会调用ondraw(Canvas
						// canvas)这个函数
	}

	public void touch_up(float x, float y) {
		touchNum++;
		// Ends the stroke at the last recorded point; the x and y arguments are not used.
		mPath.lineTo(mX, mY);
		DrawPath drawPath = new DrawPath();
		// Density and the bitmap width are attached to the path before it is stored in the saved
		// list.
		mPath.setDensity(MyApplication.density);
		mPath.setWidth(screenWidth);
		drawPath.setPath(mPath);
		if (isRubber) {// 最后一笔是橡皮擦
			mCanvas.drawPath(mPath, rubPaint);// 告诉mCanvas对象怎么画
			drawPath.setFlag(2);
		} else {
			mCanvas.drawPath(mPath, mPaint);// 告诉mCanvas对象怎么画
			drawPath.setFlag(1);
		}
		saveCorrectTrail.add(drawPath);// 保存轨迹
		// Setting mPath to null stops onDraw from drawing the finished stroke again as a live
		// preview.
		mPath = null;
		invalidate();
	}

	public Bitmap getmBitmap() {
		// The save/restore pair leaves the canvas unchanged; the returned bitmap holds committed
		// strokes only, not a pen stroke still in progress.
		mCanvas.save(Canvas.ALL_SAVE_FLAG);// 保存mCanvas，这一步可以不用
		mCanvas.restore();// 恢复之前保存的画布状态
		return mBitmap;
	}

	public void clearScreen() {
		System.out.println("clear");
		// 将屏幕设置成透明
		if (mCanvas != null) {
			// CLEAR mode sets every pixel to transparent; saveCorrectTrail is left as it is.
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
		touchNum = 0;
		mPath = new MyPath();
		invalidate();
	}

	/**
	 * 回收Bitmap，置空分配的内存
	 */
	public void recycleBitmap() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		touchNum = 0;
		// With mCanvas null, onTouchEvent ignores strokes and onDraw skips drawing until init runs
		// again.
		mBitmap = null;
		mCanvas = null;
	}

	public boolean isCandraw() {
		return isCandraw;
	}

	public void setCandraw(boolean isCandraw) {
		this.isCandraw = isCandraw;
	}

	public int getTouchNum() {
		return touchNum;
	}

	public void setTouchNum(int touchNum) {
		this.touchNum = touchNum;
	}

	public boolean isRubber() {
		return isRubber;
	}

	public void setRubber(boolean isRubber) {
		this.isRubber = isRubber;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		touchNum = 0;
		recycleBitmap();
	}
}
