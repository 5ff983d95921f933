/*
 * Displays a drawable through an image matrix. fit sets a base scale that shows the whole image
 * centered; pinch gestures scale around the fingers, between the base scale and four times it;
 * one-finger drags pan once the image is zoomed. Every change ends in keepInside, which recenters
 * the image or pulls it back so that no gap shows on an axis where the image is larger than the
 * view. currentScale reads the scale back from the same matrix, which works because only uniform
 * scales and translations are ever applied.
 */
package com.talbevik.activity;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放、放大后可拖动的图片，初始居中适应控件
 */
public class ZoomableImageView extends ImageView {
	private static final float MAX_SCALE = 4f;
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private float baseScale = 1f;
	private float lastX, lastY;

	public ZoomableImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = currentScale();
				float factor = detector.getScaleFactor();
				// Clamps the factor so the new scale stays within [baseScale, 4 × baseScale]: with
				// a base of 0.5 and a current scale of 1.5, a factor of 2 is cut to 0.5·4/1.5 ≈
				// 1.33, giving a scale of 2.0.
				factor = Math.max(baseScale / scale, Math.min(factor, baseScale * MAX_SCALE / scale));
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInside();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// scaleDetector is still null if this runs during the superclass constructor; fit then
		// runs later from onSizeChanged.
		if (scaleDetector != null) {
			fit();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// The 1% margin stops float rounding, after zooming back out, from counting as zoomed.
		boolean zoomed = currentScale() > baseScale * 1.01f;
		// Stops the parent from taking over the gesture while zoomed or pinching, so a pan is not
		// lost to a scrolling container.
		getParent().requestDisallowInterceptTouchEvent(zoomed || event.getPointerCount() > 1);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning is skipped during a pinch, so the scale focus and the drag do not both move
			// the image.
			if (zoomed && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				keepInside();
			}
			// The last position is updated even when not panning, so the first drag after a pinch
			// starts without a jump.
			lastX = event.getX();
			lastY = event.getY();
			break;
		}
		return true;
	}

	private void fit() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0) {
			return;
		}
		float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		// Fits the whole image: a 2000×1000 drawable in a 1080×1920 view gets min(0.54, 1.92) =
		// 0.54 and is shifted down by (1920 − 540)/2 = 690 px.
		baseScale = Math.min(getWidth() / dw, getHeight() / dh);
		matrix.setScale(baseScale, baseScale);
		matrix.postTranslate((getWidth() - dw * baseScale) / 2, (getHeight() - dh * baseScale) / 2);
		setImageMatrix(matrix);
	}

	private float currentScale() {
		float[] v = new float[9];
		matrix.getValues(v);
		// Valid only because the matrix never holds rotation or skew.
		return v[Matrix.MSCALE_X];
	}

	/** 图片小于控件时居中，大于控件时不露出空白 */
	private void keepInside() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		float dx = 0, dy = 0;
		// E.g. with a view 1000 wide and an image 800 wide at left 50, dx = 100 − 50 = 50, which
		// centers it; an image 1500 wide at left 20 gets dx = −20, which closes the gap on the
		// left.
		if (r.width() <= getWidth()) {
			dx = (getWidth() - r.width()) / 2 - r.left;
		} else if (r.left > 0) {
			dx = -r.left;
		} else if (r.right < getWidth()) {
			dx = getWidth() - r.right;
		}
		if (r.height() <= getHeight()) {
			dy = (getHeight() - r.height()) / 2 - r.top;
		} else if (r.top > 0) {
			dy = -r.top;
		} else if (r.bottom < getHeight()) {
			dy = getHeight() - r.bottom;
		}
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}
}
