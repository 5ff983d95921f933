/*
 * Draws the view's drawable scaled to cover a square whose side is the shorter of width and
 * height, then paints that square through a circle so only the inscribed disc shows, centred in
 * the view. Each draw renders into a fresh off-screen bitmap, puts the drawable's bounds back, and
 * uses the bitmap as a clamped shader for an anti-aliased circle. With no drawable or a zero-sized
 * view it falls back to ImageView's normal drawing.
 */
package com.talbevik.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows its image cropped to the largest centred circle.
 */
public class CircleImageViewNew extends ImageView {
	public CircleImageViewNew(Context context) {
		super(context);
	}

	public CircleImageViewNew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageViewNew(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int size = Math.min(getWidth(), getHeight());
		if (drawable == null || size <= 0) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		// The drawable's bounds are saved so they can be restored after drawing it into the square
		// bitmap.
		Rect bounds = drawable.copyBounds();
		int dw = drawable.getIntrinsicWidth();
		int dh = drawable.getIntrinsicHeight();
		if (dw > 0 && dh > 0) {
			// The larger ratio makes the image cover the square. For example, a 200x100 image with
			// size 100 gives scale max(0.5, 1) = 1, so w=200, h=100, left=-50 and top=0, and the
			// middle 100 columns fill the square.
			float scale = Math.max((float) size / dw, (float) size / dh);
			int w = Math.round(dw * scale);
			int h = Math.round(dh * scale);
			int left = (size - w) / 2;
			int top = (size - h) / 2;
			drawable.setBounds(left, top, left + w, top + h);
		} else {
			// Drawables with no intrinsic size are stretched to fill the square.
			drawable.setBounds(0, 0, size, size);
		}
		drawable.draw(new Canvas(bm));
		drawable.setBounds(bounds);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		canvas.save();
		// This moves the origin to the centred square so the shader's bitmap lines up with the
		// circle. A 300x200 view with size 200 is shifted by (50, 0).
		canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		canvas.restore();
	}
}
