/*
 * Drawing surface that records pen and eraser strokes into an offscreen bitmap and replays stroke
 * lists handed in from outside. While drawing is enabled and the bitmap exists, touch_start,
 * touch_move and touch_up build a MyPath; touch_up commits it into the bitmap and appends it as a
 * DrawPath to saveCorrectTrail. Lists given to setDrafTrail and setCorrectTrail are drawn on the
 * next onDraw and then dropped: drafts in blue, also copied to saveCorrectTrail, corrections in
 * red. recycleBitmap frees the bitmap and every list, and runs on detach.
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
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.DrawPath;
import com.torlaria.afterclass.model.MyPath;

import java.util.ArrayList;
import java.util.List;

public class SCanvasView extends View {

	private Paint mPaint;
	private Paint rubPaint = null;// 橡皮

	private float mX, mY;
	private MyPath mPath = null;

	private Bitmap mBitmap;
	private Canvas mCanvas;

	private List<DrawPath> drafTrail = null;
	private List<DrawPath> correctTrail = null;
	private List<DrawPath> saveCorrectTrail = null;// 保存绘制路径用于提交

	private boolean isCandraw = false;

	private Context context;

	private int screenWidth;
	private int screenHeight;

	private boolean isRubber = false;// 橡皮效果

	private int touchNum = 0;// 触摸事件计数
	private float paintStrokeWidth = getResources()
			.getDimensionPixelSize(R.dimen.margin_small2);
	private int rubberStrokeWidth = getResources()
			.getDimensionPixelSize(R.dimen.margin_width2);

	float bmpX;
	float bmpY;

	public SCanvasView(Context context) {
		super(context);
		this.context = context;

		init();
	}

	public SCanvasView(Context context, AttributeSet set) {
		super(context, set);
		this.context = context;

		init();
	}

	public SCanvasView(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
		this.context = context;

		init();
	}

	public void init() {
		touchNum = 0;

		this.setFocusable(true);

		try {
			screenWidth = MyApplication.getInstance().getScreenWidth()
					- context.getResources().getDimensionPixelSize(
							R.dimen.activity_padding);
			// Height keeps a fixed 707:1200 ratio to the width. E.g. a 1080 px screen with 40 px
			// padding gives width 1040 and height 1040*1200/707 = 1765 after integer division.
			screenHeight = screenWidth * 1200 / 707;

			mBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
					Bitmap.Config.ARGB_4444);
			mCanvas = new Canvas(mBitmap);
			mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0,
					Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		} catch (OutOfMemoryError e) {
			MyToastInfo.ShowToast(context, "画板加载失败");
		}

		mPath = new MyPath();
		if (saveCorrectTrail == null) {
			saveCorrectTrail = new ArrayList<DrawPath>();
		}

		initPaint();
		initRubberPaint(); // 初始化橡皮
	}

	private void initPaint() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(paintStrokeWidth);
		mPaint.setFilterBitmap(true);
		mPaint.setColor(Color.BLUE);
	}

	private void initRubberPaint() {
		rubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rubPaint.setStyle(Paint.Style.STROKE);
		rubPaint.setStrokeJoin(Paint.Join.ROUND);// 结合处为平滑曲线
		rubPaint.setStrokeCap(Paint.Cap.ROUND);
		rubPaint.setFilterBitmap(true);
		// DST_OUT removes destination pixels under the stroke, so eraser strokes turn the bitmap
		// transparent instead of painting a colour.
		rubPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		rubPaint.setDither(true);
		// The eraser stroke is six times the base width, and onDraw's grey cursor circle has a
		// radius of three times it, so the circle outlines the eraser's footprint.
		rubPaint.setStrokeWidth(6 * rubberStrokeWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap != null) {

			if (saveCorrectTrail == null) {
				saveCorrectTrail = new ArrayList<DrawPath>();
			}
			if (drafTrail != null && drafTrail.size() > 0 && mCanvas != null) {
				mPaint.setColor(Color.BLUE);
				for (DrawPath drawPath : drafTrail) {
					System.out.println("drawPath.getFlag():"+drawPath.getFlag());
					// Flag 2 strokes erase and flag 1 strokes use the pen. A stroke with any other
					// flag is not drawn but is still copied to saveCorrectTrail.
					if (drawPath.getFlag() == 2) {// 橡皮绘制
						mCanvas.drawPath(drawPath.getPath(), rubPaint);
					} else if (drawPath.getFlag() == 1) {// 画笔绘制
						mCanvas.drawPath( drawPath.getPath(), mPaint);
					}
					saveCorrectTrail.add(drawPath);
				}
				// Clearing also empties the caller's list object. Nulling the field makes each
				// handed-in list replay into the bitmap only once.
				drafTrail.clear();
				drafTrail = null;
			}
			if (correctTrail != null && correctTrail.size() > 0 && mCanvas != null) {
				mPaint.setColor(Color.RED);
				for (DrawPath drawPath : correctTrail) {
					if (drawPath.getFlag() == 2) {// 橡皮绘制
						mCanvas.drawPath(drawPath.getPath(), rubPaint);
					} else {// 画笔绘制
						mCanvas.drawPath(drawPath.getPath(), mPaint);
					}
				}
				correctTrail.clear();
				correctTrail = null;
			}

			// 载入的轨迹已画进位图，再显示位图
			canvas.drawBitmap(mBitmap, 0, 0, null);
			if (mPath != null && isCandraw && mCanvas != null) {
				// An eraser stroke is already in the bitmap from touch_start and touch_move, so
				// only a grey ring at the finger is added. A pen stroke in progress is drawn on
				// the screen canvas only, until touch_up commits it to the bitmap.
				if (isRubber) {
					mCanvas.drawPath(mPath, rubPaint);
					mPaint.setColor(Color.GRAY);
					canvas.drawCircle(bmpX, bmpY, rubberStrokeWidth * 3, mPaint);
				} else {
					mPaint.setColor(Color.BLUE);
					canvas.drawPath(mPath, mPaint);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isCandraw && mCanvas != null) {
			float x = event.getX();
			float y = event.getY();
			bmpX = x;
			bmpY = y;
			// Adding the scroll offset converts view coordinates into bitmap coordinates when the
			// content is scrolled.
			int scrollY = getScrollY();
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
		mPath = new MyPath();
		mPaint.setColor(Color.BLUE);
		if (mPaint == null) {
			initPaint();
		}
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
		if (isRubber) {
			mCanvas.drawPath(mPath, rubPaint);
		}
		touchNum++;
		invalidate();
	}

	public void touch_move(float x, float y) {
		// Each move curves from the previous point toward the midpoint of the previous and new
		// points, which smooths the line. E.g. previous (10,20) and new (30,40) end the segment at
		// (20,30), with (10,20) as the control point.
		mPath.quadTo(mX, mY, (mX + x) / 2, (mY + y) * 0.5f);
		mX = x;
		mY = y;
		touchNum++;
		if (isRubber) {
			mCanvas.drawPath(mPath, rubPaint);
		}
		invalidate();
	}

	public void touch_up(float x, float y) {
		touchNum++;
		// The tail from the last midpoint to the last touched point is closed with a straight
		// segment.
		mPath.lineTo(mX, mY);
		DrawPath drawPath = new DrawPath();
		mPath.setDensity(MyApplication.density);
		mPath.setWidth(screenWidth);
		drawPath.setPath(mPath);
		if (isRubber) {
			mCanvas.drawPath(mPath, rubPaint);// 路径
			drawPath.setFlag(2);
		} else {
			mCanvas.drawPath(mPath, mPaint);// 路径
			drawPath.setFlag(1);
		}
		saveCorrectTrail.add(drawPath);
		mPath = null;
		invalidate();
	}

	public Bitmap getmBitmap() {
		mCanvas.save(Canvas.ALL_SAVE_FLAG);// 保存all图层
		mCanvas.restore();
		return mBitmap;
	}

	public void clearScreen() { // 清屏
		if (mCanvas != null) {
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
		touchNum = 0;
		if (drafTrail != null) {
			drafTrail.clear();
		}
		if (correctTrail != null) {
			correctTrail.clear();
		}
		if (saveCorrectTrail != null) {
			saveCorrectTrail.clear();
		}
		mPath = new MyPath();
		invalidate();
	}

	public void recycleBitmap() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		mBitmap = null;
		mCanvas = null;
		touchNum = 0;
		if (drafTrail != null) {
			drafTrail.clear();
			drafTrail = null;
		}
		if (correctTrail != null) {
			correctTrail.clear();
			correctTrail = null;
		}
		if (saveCorrectTrail != null) {
			saveCorrectTrail.clear();
			saveCorrectTrail = null;
		}
	}

	public List<DrawPath> getDrafTrail() {
		return drafTrail;
	}

	public void setDrafTrail(List<DrawPath> drafTrail) {
		this.drafTrail = drafTrail;
		invalidate();
	}

	public List<DrawPath> getCorrectTrail() {
		return correctTrail;
	}

	public void setCorrectTrail(List<DrawPath> correctTrail) {
		this.correctTrail = correctTrail;
		// When draft strokes are pending, their own invalidate already schedules the onDraw that
		// replays both lists, drafts first and corrections over them.
		if (drafTrail == null || drafTrail.size() == 0) {
			invalidate();
		}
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

	public List<DrawPath> getSaveCorrectTrail() {
		return saveCorrectTrail;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		recycleBitmap();
	}

}
