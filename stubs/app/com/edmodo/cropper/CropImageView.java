/*
 * Replacement for com.edmodo.cropper.CropImageView (the served cropper 1.0.1 lacks getBgDrawable(),
 * updataView() and setColorFilter(...) that PhotoCropperActivity calls). A small working view: it shows
 * the bitmap fitted to the view, draws a crop frame the user drags (inside: move; near a corner: resize)
 * and returns the part of the bitmap inside the frame.
 */
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

	private static final float TOUCH_SLOP = 48f;
	private final RectF frame = new RectF();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint shade = new Paint();
	private int corner = -1; // 0 左上 1 右上 2 右下 3 左下, 4 移动整个框
	private float lastX, lastY;

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		paint.setStyle(Paint.Style.STROKE);
		shade.setColor(0x99000000);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		updataView();
	}

	/** 当前显示的图片 */
	public Drawable getBgDrawable() {
		return getDrawable();
	}

	/** 图片更换后，裁切框重置为整张图片的显示区域 */
	public void updataView() {
		frame.setEmpty();
		requestLayout();
		invalidate();
	}

	/** 图片在视图中的显示区域 */
	private RectF imageBounds() {
		RectF r = new RectF();
		Drawable d = getDrawable();
		if (d != null) {
			r.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			getImageMatrix().mapRect(r);
			r.offset(getPaddingLeft(), getPaddingTop());
		}
		return r;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (frame.isEmpty()) {
			frame.set(imageBounds());
		}
		// 框外压暗，框线为黑底上的白线：白纸和深色照片上都看得见
		RectF img = imageBounds();
		canvas.drawRect(img.left, img.top, img.right, frame.top, shade);
		canvas.drawRect(img.left, frame.bottom, img.right, img.bottom, shade);
		canvas.drawRect(img.left, frame.top, frame.left, frame.bottom, shade);
		canvas.drawRect(frame.right, frame.top, img.right, frame.bottom, shade);
		paint.setStrokeWidth(10f);
		paint.setColor(0xcc000000);
		canvas.drawRect(frame, paint);
		paint.setStrokeWidth(4f);
		paint.setColor(Color.WHITE);
		canvas.drawRect(frame, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float[][] pts = { { frame.left, frame.top }, { frame.right, frame.top },
					{ frame.right, frame.bottom }, { frame.left, frame.bottom } };
			corner = frame.contains(x, y) ? 4 : -1;
			for (int i = 0; i < pts.length; i++) {
				if (Math.abs(pts[i][0] - x) < TOUCH_SLOP && Math.abs(pts[i][1] - y) < TOUCH_SLOP) {
					corner = i;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			moveFrame(x - lastX, y - lastY);
			invalidate();
			break;
		default:
			corner = -1;
		}
		lastX = x;
		lastY = y;
		return true;
	}

	private void moveFrame(float dx, float dy) {
		RectF img = imageBounds();
		if (corner == 4) {
			dx = Math.max(img.left - frame.left, Math.min(img.right - frame.right, dx));
			dy = Math.max(img.top - frame.top, Math.min(img.bottom - frame.bottom, dy));
			frame.offset(dx, dy);
			return;
		}
		if (corner == 0 || corner == 3) frame.left = clamp(frame.left + dx, img.left, frame.right - TOUCH_SLOP);
		if (corner == 1 || corner == 2) frame.right = clamp(frame.right + dx, frame.left + TOUCH_SLOP, img.right);
		if (corner == 0 || corner == 1) frame.top = clamp(frame.top + dy, img.top, frame.bottom - TOUCH_SLOP);
		if (corner == 2 || corner == 3) frame.bottom = clamp(frame.bottom + dy, frame.top + TOUCH_SLOP, img.bottom);
	}

	private static float clamp(float v, float min, float max) {
		return Math.max(min, Math.min(max, v));
	}

	/** 裁切框内的图片；视图还未显示时为整张图片 */
	public Bitmap getCroppedImage() {
		Drawable d = getDrawable();
		if (!(d instanceof BitmapDrawable)) {
			return null;
		}
		Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
		if (frame.isEmpty()) {
			return Bitmap.createBitmap(bitmap);
		}
		Matrix inverse = new Matrix();
		getImageMatrix().invert(inverse);
		RectF r = new RectF(frame);
		r.offset(-getPaddingLeft(), -getPaddingTop());
		inverse.mapRect(r);
		int left = (int) Math.max(0, r.left), top = (int) Math.max(0, r.top);
		int right = (int) Math.min(bitmap.getWidth(), r.right), bottom = (int) Math.min(bitmap.getHeight(), r.bottom);
		if (right <= left || bottom <= top) {
			return Bitmap.createBitmap(bitmap);
		}
		return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
	}
}
