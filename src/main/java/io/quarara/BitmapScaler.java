package io.quarara;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.HashSet;

class BitmapScaler {

	/**
	 * Every bitmap produced, including intermediate halvings, stays here until clear(). Later
	 * calls of the same size and config overwrite it.
	 */
	private final HashSet<Bitmap> pool = new HashSet<>();

	private Bitmap scaleToGrid(Bitmap bitmap, float ratio, Point divisor) {
		int scaledWidth  = (int)(bitmap.getWidth() * ratio);
		// For example, width 1000 with ratio 0.5 and divisor 16 gives 500, rounded down to 496.
		// Height 800 then scales by 0.496 to 396, rounded down to 384.
		scaledWidth = scaledWidth - scaledWidth % divisor.x;

		float realRatioWidth = (float)scaledWidth / (float)bitmap.getWidth();
		int scaledHeight = (int)(bitmap.getHeight() * realRatioWidth);
		scaledHeight = scaledHeight - scaledHeight % divisor.y;

		float realRatioHeight = (float)scaledHeight / (float)bitmap.getHeight();

		Bitmap newBitmap = obtainBitmap(scaledWidth, scaledHeight, bitmap.getConfig());
		// A pooled bitmap may still hold an earlier image.
		newBitmap.eraseColor(Color.TRANSPARENT);

		Canvas canvas = new Canvas(newBitmap);
		canvas.scale(realRatioWidth, realRatioHeight);

		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);

		canvas.drawBitmap(bitmap, 0, 0, paint);

		return newBitmap;
	}

	/**
	 * Halves while another halving stays above the target, then does the rest in one step using
	 * the divisor. For a target of 0.2: 1 to 0.5 to 0.25, then scale by 0.8.
	 */
	private Bitmap scaleDown(Bitmap bitmap, float targetRatio, float currentRatio, Point divisor) {
		if (targetRatio > currentRatio) targetRatio = currentRatio;
		float nextRatio = currentRatio / 2;

		if (nextRatio > targetRatio) {
			Bitmap midBitmap = scaleToGrid(bitmap, 0.5f, new Point(1, 1));
			return scaleDown(midBitmap, targetRatio, nextRatio, divisor);
		} else {
			return scaleToGrid(bitmap, targetRatio / currentRatio, divisor);
		}
	}

	private Bitmap obtainBitmap(int width, int height, Bitmap.Config config) {
		for (Bitmap b : pool) {
			if (b.getWidth() == width && b.getHeight() == height) {
				if (b.getConfig() == config) {
					return b;
				}
			}
		}
		Bitmap b = Bitmap.createBitmap(width, height, config);
		pool.add(b);
		return b;
	}

	public void clear() {
		pool.clear();
	}

	public Bitmap scale(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Reduces the resolution of the bitmap by the given ratio,
	 * halving it step by step. Result bitmaps are taken from a
	 * pool and reused for equal sizes.
	 *
	 * @param ratio reduction ratio
	 * @return a reduced resolution bitmap
	 */
	public Bitmap scaleBy(Bitmap bitmap, float ratio) {
		return scaleDown(bitmap, ratio, 1f, new Point(1, 1));
	}

	/**
	 * Reduces resolution in respect of the divisor.
	 *
	 * @param bitmap original
	 * @param ratio scale below 1
	 * @param divisor pixel width and height should be divisible by
	 * @return a scaled bitmap
	 */
	public Bitmap scaleWithGrid(Bitmap bitmap, float ratio, Point divisor) {
		return scaleDown(bitmap, ratio, 1f, divisor);
	}

}
