package com.galrelin.common.graphics;

import android.graphics.Bitmap;

public class BitmapCreator {

	/** A mutable bitmap to draw on. */
	public static Bitmap createBitmap(int width, int height) {
		return Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
	}
}
