/*
 * Provides a drawable answer board. A fixed-size off-screen bitmap collects committed strokes, and
 * onDraw copies it to the screen. Finger input flows through onTouchEvent to touch_start,
 * touch_move and touch_up, which build one MyPath per gesture; on release they paint it into the
 * bitmap and append it as a DrawPath to saveCorrectTrail. Stroke lists handed in through
 * setDrafTrail or setCorrectTrail are replayed into the bitmap on a later onDraw and then dropped.
 * setHandler and setPq must be called before drawing is enabled with setCandraw, because touch
 * handling uses both on every event.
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
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.model.DrawPath;
import com.torlaria.afterclass.model.MyPath;
import com.torlaria.afterclass.model.ParentQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * 绘图类
 */
public class TCanvasView extends View {

	private Paint mPaint = null; // 笔
	private Paint rubPaint = null; // 橡皮笔
	private Handler handler;
	/**
	 * Initial pen color passed to initPaint; onDraw and touch_up later override the pen color per
	 * stroke with blue, red or gray.
	 */
	private int color = 0xffff0000; // 画笔颜色

	private MyPath mPath = null;
	private Bitmap mBitmap;
	private Canvas mCanvas;

	/**
	 * Strokes to replay in blue; the list is set to null once replayed, so they are painted into
	 * the bitmap only once.
	 */
	private List<DrawPath> drafTrail = null;// 草稿轨迹
	private List<DrawPath> correctTrail = null; // 标准答案轨迹
	/**
	 * Every stroke committed by touch_up or replayed from correctTrail, in order;
	 * getSaveCorrectTrail exposes it.
	 */
	private List<DrawPath> saveCorrectTrail = null; // 旧答案轨迹信息
	private int screenWidth;
	private int screenHeight;
	private ParentQuestion pq;
	private boolean isCandraw = false;
	private boolean isRubber = false;// 橡皮模式
	private boolean isDrawCorrectTrail = false;
	/**
	 * Counts touch events of every kind (down, move and up); init, clearScreen and recycleBitmap
	 * reset it to zero.
	 */
	private int touchNum = 0;

	public ParentQuestion getPq() {
		return pq;
	}

	public void setPq(ParentQuestion pq) {
		this.pq = pq;
	}

	/**
	 * Field initializers run after the super constructor and before init, so these widths are
	 * ready when init builds the paints.
	 */
	private float paintStrokeWidth = getResources().getDimensionPixelSize(R.dimen.margin_small2);// 画笔宽度
	private int rubberStrokeWidth = getResources().getDimensionPixelSize(R.dimen.margin_width2);// 橡皮宽度

	public TCanvasView(Context context) {
		super(context);
		init(context);
	}

	public TCanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TCanvasView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void init(Context context) {
		touchNum = 0;
		setFocusable(true);
		try {
			int swidth = MyApplication.getInstance().getScreenWidth()
					- getResources().getDimensionPixelSize(R.dimen.activity_padding);
			screenWidth = swidth;
			// Height keeps a fixed 1200:707 ratio to the width; for example a width of 1414 px
			// gives (1414 × 1200) / 707 = 2400 px.
			screenHeight = (swidth * 1200) / 707;
			mBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_4444);// 创建一张画布
			mCanvas = new Canvas(mBitmap);
			// 抗锯齿
			mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		} catch (OutOfMemoryError e) {
			// If allocation fails, mBitmap and mCanvas stay null, and onDraw and onTouchEvent then
			// do nothing because they check them.
			Log.i("info", "画板加载失败");
		}
		mPath = new MyPath();

		if (saveCorrectTrail == null) {
			saveCorrectTrail = new ArrayList<DrawPath>();
		}
		initPaint(color);
		initRubberPaint();
	}

	/**
	 * 初始化笔
	 */
	private void initPaint(int color) {
		mPaint = new Paint();// 新建画笔
		mPaint.setAntiAlias(true);// 开启抗锯齿
		mPaint.setStyle(Paint.Style.STROKE);// 设置画笔画空心
		mPaint.setStrokeJoin(Paint.Join.ROUND);// 定义线段交接点处的形状,圆形交接点
		mPaint.setStrokeCap(Paint.Cap.ROUND);// 定义线段端点形状为圆头
		mPaint.setStrokeWidth(paintStrokeWidth);// 设置画笔宽度
		mPaint.setFilterBitmap(true);// 开启位图过滤
		mPaint.setColor(color);// 设置画笔颜色

	}

	/**
	 * 橡皮
	 */
	private void initRubberPaint() {
		rubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rubPaint.setStyle(Paint.Style.STROKE);
		rubPaint.setStrokeJoin(Paint.Join.ROUND);// 定义线段交接点处的形状,圆形交接点
		rubPaint.setStrokeCap(Paint.Cap.ROUND);// 定义线段端点形状为圆头
		rubPaint.setFilterBitmap(true);// 开启位图过滤
		rubPaint.setColor(0xff000000);
		// DST_OUT removes the destination wherever this opaque paint lands, so strokes drawn with
		// it erase bitmap pixels to transparency instead of painting a color.
		rubPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		rubPaint.setDither(true);
		// The eraser line is six times the dimension, and onDraw's gray cursor circle has a radius
		// of three times it, so the circle matches the erased band.
		rubPaint.setStrokeWidth(rubberStrokeWidth * 6);// 设置画笔宽度
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap != null) {
			// Stored strokes are replayed in two exclusive passes: if a draft is present it is
			// drawn in this frame, and the correct trail waits for a later onDraw.
			isDrawCorrectTrail = true;
			if (drafTrail != null && drafTrail.size() > 0 && mCanvas != null) {
				isDrawCorrectTrail = false;
				mPaint.setColor(Color.BLUE);
				mPaint.setStrokeWidth(paintStrokeWidth);// 设置画笔宽度
				System.out.println("drafTrail==?" + drafTrail.size());
				for (DrawPath drawPath : drafTrail) {
					// Flag 2 marks an eraser stroke, as set in touch_up; any other flag is drawn
					// with the pen.
					if (drawPath.getFlag() == 2) {
						// 表示擦除
						mCanvas.drawPath(drawPath.getPath(), rubPaint);
					} else {
						mCanvas.drawPath(drawPath.getPath(), mPaint);
					}
				}
				// Dropping the list after painting keeps the draft from being drawn again on every
				// redraw; the handler is then sent message 49.
				drafTrail.clear();
				drafTrail = null;
				handler.sendEmptyMessage(49);
			}
			if (saveCorrectTrail == null) {
				saveCorrectTrail = new ArrayList<DrawPath>();
			}
			if (isDrawCorrectTrail) {
				if (correctTrail != null && correctTrail.size() > 0 && mCanvas != null) {
					mPaint.setColor(Color.RED);
					mPaint.setStrokeWidth(paintStrokeWidth);// 设置画笔宽度
					for (DrawPath drawPath : correctTrail) {
						if (drawPath.getFlag() == 2) {
							// 表示擦除
							mCanvas.drawPath(drawPath.getPath(), rubPaint);
						} else {
							mCanvas.drawPath(drawPath.getPath(), mPaint);
						}
						// Replayed correct strokes join saveCorrectTrail, so it holds them
						// together with the user's new strokes.
						saveCorrectTrail.add(drawPath);
					}
					correctTrail.clear();
					correctTrail = null;
				}
			}
			// 载入的轨迹已画进位图，再显示位图
			canvas.drawBitmap(mBitmap, 0, 0, null);
			// For a stroke in progress, the eraser works directly on the bitmap, while the pen
			// path is only drawn on the screen canvas until touch_up commits it into the bitmap.
			if (mPath != null && isCandraw) {
				if (mCanvas != null) {
					if (isRubber) {
						mCanvas.drawPath(mPath, rubPaint);
						mPaint.setColor(Color.GRAY);
						// A gray circle at the last touch point shows how far the eraser reaches.
						canvas.drawCircle(bmpX, bmpY, rubberStrokeWidth * 3, mPaint);
					} else {
						mPaint.setColor(Color.RED);
						mPaint.setStrokeWidth(paintStrokeWidth);// 设置画笔宽度
						canvas.drawPath(mPath, mPaint);
					}
				}
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored unless drawing is enabled and the canvas exists, yet the method
		// returns true, so the view consumes every event.
		if (isCandraw && mCanvas != null) {
			float x = event.getX();
			float y = event.getY();

			bmpX = x;
			bmpY = y;
			// Down and move add the scroll offset so that points land in bitmap coordinates;
			// touch_up ignores its arguments and ends at the last recorded point.
			int scrollY = getScrollY();// 获取当前可见区域距离画布顶部的距离
			handler.sendEmptyMessage(59);
			// Every handled touch marks the question with setCommited(0) and sends message 59.
			pq.setCommited(0);// 数据有变化刷新本地状态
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

	float bmpX, bmpY;
	private float mX, mY;

	/**
	 * 手指点下屏幕时调用
	 */
	public void touch_start(float x, float y) {
		// Each gesture starts a fresh MyPath, because touch_up stores that object in a DrawPath
		// and later strokes must not change it.
		mPath = new MyPath();
		if (mPaint == null) {
			initPaint(0xff000000);
		}
		mPath.moveTo(x, y);
		touchNum++;
		mX = x;
		mY = y;
		if (isRubber) {
			mCanvas.drawPath(mPath, rubPaint);
		}
		invalidate();

	}

	/**
	 * 当手指在屏幕上滑动的时候调用
	 */
	public void touch_move(float x, float y) {

		// Smooths the line by using the previous point as the control point and the midpoint to
		// the new point as the end; for example, moving from (10, 20) to (30, 40) ends the curve
		// at (20, 30).
		mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) * 0.5f);// 画贝塞尔曲线
		mX = x;
		mY = y;
		touchNum++;
		if (isRubber) {
			mCanvas.drawPath(mPath, rubPaint);
		}
		invalidate();

	}

	/**
	 * 当手指离开屏幕的时候调用
	 */
	public void touch_up(float x, float y) {

		touchNum++;
		// Extends the curve to the last recorded point, which the midpoint curves of touch_move
		// stop short of.
		mPath.lineTo(mX, mY);
		DrawPath drawPath = new DrawPath();
		// Stores the current density and board width on the path before it is kept in the
		// DrawPath.
		mPath.setDensity(MyApplication.density);
		mPath.setWidth(screenWidth);
		drawPath.setPath(mPath);
		if (isRubber) {
			drawPath.setFlag(2);
			mCanvas.drawPath(mPath, rubPaint);
		} else {
			drawPath.setFlag(1);
			mPaint.setColor(Color.RED);
			mPaint.setStrokeWidth(paintStrokeWidth);// 设置画笔宽度
			mCanvas.drawPath(mPath, mPaint);
		}
		saveCorrectTrail.add(drawPath);
		// Clearing mPath stops onDraw from drawing the finished stroke again on top of the bitmap.
		mPath = null;
		invalidate();
	}

	public Bitmap getmBitmap() {
		mCanvas.save(Canvas.ALL_SAVE_FLAG);// 保存当前的mCanvas的状态
		mCanvas.restore();// 恢复保存的图层 回滚到保存时的图层
		return mBitmap;
	}

	public void clearScreen() {
		if (mCanvas != null) {
			// Wipes all pixels to transparent and empties every trail list, whereas clearTrail
			// keeps the correct and saved trails and touchNum.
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

	/**
	 * 清除画板草稿轨迹
	 */
	public void clearTrail() {
		if (mCanvas != null) {
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
		if (drafTrail != null) {
			drafTrail.clear();
		}
		invalidate();
	}

	/**
	 * Frees the bitmap and nulls the canvas and all lists; afterwards onDraw and onTouchEvent do
	 * nothing until init is called again to rebuild them.
	 */
	public void recycleBitmap() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();// 4、回收画布中的内存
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
		// Triggers a redraw so the draft is replayed at once; setCorrectTrail does not, so its
		// strokes appear at the next redraw from any cause.
		invalidate();
	}

	public List<DrawPath> getCorrectTrail() {
		return correctTrail;
	}

	public void setCorrectTrail(List<DrawPath> correctTrail) {
		this.correctTrail = correctTrail;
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

	public void setHandler(Handler handler) {
		this.handler = handler;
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
		// 回收图片：
		recycleBitmap();
	}
}
