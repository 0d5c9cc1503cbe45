package com.telravo.halp.util;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap with three passes of a sliding box filter over rows and columns, which comes
 * close to a Gaussian blur.
 */
public class FastBlur {

	private static final int PASSES = 3;

	/**
	 * @param sentBitmap the picture to blur
	 * @param radius blur radius in pixels
	 * @param canReuseInBitmap true to blur sentBitmap itself, false to blur a copy
	 * @return the blurred bitmap
	 */
	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		Bitmap bitmap;
		if (canReuseInBitmap && sentBitmap.isMutable()) {
			bitmap = sentBitmap;
		} else {
			Bitmap.Config config = sentBitmap.getConfig() != null ? sentBitmap.getConfig() : Bitmap.Config.ARGB_8888;
			bitmap = sentBitmap.copy(config, true);
		}
		// A radius below 1 still answers a copy when sentBitmap could not be reused.
		if (radius < 1)
			return bitmap;

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		int[] temp = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

		// Each pass widens the spread, so every pass uses a part of the radius.
		int r = Math.max(1, radius / 2);
		// Example: radius 10 gives r 5, an 11-pixel box, applied three times each way.
		for (int pass = 0; pass < PASSES; pass++) {
			// Rows go from pixels to temp and columns back, so pixels holds each pass's result;
			// src and dst must differ because the window still reads pixels it has passed.
			for (int y = 0; y < h; y++)
				blurLine(pixels, temp, y * w, 1, w, r);
			for (int x = 0; x < w; x++)
				blurLine(temp, pixels, x, w, h, r);
		}

		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Box-averages one row or column of length len starting at start with the given step;
	 * pixels beyond either end repeat the edge pixel.
	 */
	private static void blurLine(int[] src, int[] dst, int start, int step, int len, int r) {
		int div = 2 * r + 1;
		int sa = 0, sr = 0, sg = 0, sb = 0;
		for (int i = -r; i <= r; i++) {
			int p = src[start + clamp(i, len) * step];
			// An unsigned shift, so alpha comes out 0 to 255 rather than negative.
			sa += p >>> 24;
			sr += (p >> 16) & 0xff;
			sg += (p >> 8) & 0xff;
			sb += p & 0xff;
		}
		for (int i = 0; i < len; i++) {
			dst[start + i * step] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
			// Slide the window: add the pixel entering at i+r+1 and drop the one leaving at i-r.
			int in = src[start + clamp(i + r + 1, len) * step];
			int out = src[start + clamp(i - r, len) * step];
			sa += (in >>> 24) - (out >>> 24);
			sr += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
			sg += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
			sb += (in & 0xff) - (out & 0xff);
		}
	}

	private static int clamp(int i, int len) {
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}
}
