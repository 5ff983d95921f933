/*
 * The shared instance is made on first use and keeps the code between calls; getCode is null until
 * createBitmap first runs.
 */
package com.talbevik.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Draws a random four-character code with noise lines; getCode returns the last one drawn.
 */
public class VerificationCode {
	private static final char[] CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
	private static final int WIDTH = 120, HEIGHT = 50, LENGTH = 4;
	private static VerificationCode instance;
	private final Random random = new Random();
	private String code;

	public static synchronized VerificationCode getInstance() {
		if (instance == null)
			instance = new VerificationCode();
		return instance;
	}

	public Bitmap createBitmap() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < LENGTH; i++)
			sb.append(CHARS[random.nextInt(CHARS.length)]);
		code = sb.toString();
		Bitmap bm = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		c.drawColor(Color.rgb(230, 230, 230));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(HEIGHT * 0.6f);
		for (int i = 0; i < LENGTH; i++) {
			paint.setColor(randomColor());
			paint.setFakeBoldText(random.nextBoolean());
			// Character i is drawn alone at x = 10 + 25i (10, 35, 60, 85), on a baseline of 35
			// plus 0 to 7 px of jitter.
			c.drawText(code, i, i + 1, 10 + i * (WIDTH - 20) / LENGTH, HEIGHT * 0.7f + random.nextInt(8), paint);
		}
		paint.setStrokeWidth(2);
		// Four 2-pixel lines with random ends are drawn over the text.
		for (int i = 0; i < 4; i++) {
			paint.setColor(randomColor());
			c.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
		}
		return bm;
	}

	private int randomColor() {
		// Each channel stays in 0..159, all below the 230 of the background gray.
		return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
	}

	public String getCode() {
		return code;
	}
}
