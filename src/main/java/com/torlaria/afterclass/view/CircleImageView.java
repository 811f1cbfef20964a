/*
 * ImageView that always centre-crops its image and clips drawing to the largest circle that fits,
 * centred in the view.
 */
package com.torlaria.afterclass.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像ImageView：图片居中裁剪后只显示内切圆部分
 */
public class CircleImageView extends ImageView {

	private final Path path = new Path();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		if (w == 0 || h == 0) {
			// Nothing is drawn before the view has a size.
			return;
		}
		path.reset();
		// The radius is half the shorter side, e.g. a 100 x 80 view gets radius 40 at (50, 40).
		// save and restore keep the clip from reaching anything drawn after this view.
		path.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
