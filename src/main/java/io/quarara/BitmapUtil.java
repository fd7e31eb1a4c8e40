/*
 * Helpers for whole bitmaps: a copy keeping the source's config and mutability, redrawing one
 * bitmap onto another after wiping it, and a width-and-height comparison.
 */
package io.quarara;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

class BitmapUtil {

	static Bitmap copyBitmap(Bitmap original) {
		return original.copy(original.getConfig(), original.isMutable());
	}

	static void copyOnto(Bitmap from, Bitmap to) {
		Paint transparentPaint = new Paint();
		// CLEAR wipes every target pixel to transparent first, so areas left transparent by the
		// source lose their old content.
		transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		Canvas canvas = new Canvas(to);
		canvas.drawPaint(transparentPaint);
		canvas.drawBitmap(from, 0, 0, null);
	}

	static boolean hasSameSize(Bitmap a, Bitmap b) {
		return a.getWidth() == b.getWidth()
				&& a.getHeight() == b.getHeight();
	}

}
