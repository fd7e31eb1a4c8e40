/*
 * Parses a frame event map. The image bytes are decoded into a Bitmap, x and y into a PointF, and
 * width and height into floats. Every field is optional, each with a null or 0 fallback.
 */
package io.quarara;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import java.util.Map;

/**
 * A frame from the remote side: an encoded image placed at (x, y) with the given size, all in
 * display fractions (see DisplayCoordinates). A frame without image or position clears the shown
 * one.
 */
final class FrameEvent extends BaseEvent {
  final Bitmap image;
  final PointF position;
  final float width;
  final float height;

  FrameEvent(final Map<String, Object> value) throws EventParseException {
    super(value);
    final byte[] bytes = ValueConverter.castValue(value.get("image"), byte[].class, null);
    // decodeByteArray returns null for bytes it cannot decode, so image can be null even when
    // bytes were sent.
    image = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

    final Double x = ValueConverter.castValue(value.get("x"), Double.class, null);
    final Double y = ValueConverter.castValue(value.get("y"), Double.class, null);
    // Both coordinates are needed; if either is missing, position is null.
    position = x != null && y != null ? new PointF(x.floatValue(), y.floatValue()) : null;

    width = ValueConverter.getFloat(value.get("width"), 0);
    // A missing width or height becomes 0, so the frame then has no size.
    height = ValueConverter.getFloat(value.get("height"), 0);
  }
}
