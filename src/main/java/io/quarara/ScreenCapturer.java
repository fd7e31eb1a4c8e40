/*
 * Runs a capture loop on the main looper while the session is active. onSessionResumed takes the
 * default display, tells the source and posts a tick that reposts itself. onSessionClosed stops
 * the tick and releases the display. Each tick captures only when the socket backlog is small and
 * the source asks for it, then JPEG-encodes a changed frame and sends it with the display id and
 * the bitmap size.
 */
package io.quarara;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * While the stream is active, asks its frame source every 100 ms whether the default display
 * needs a capture, and sends each changed frame as a JPEG "frame" event.
 */
final class ScreenCapturer extends SessionFeature implements SessionStream.Listener {

  /**
   * Captures a display into frames.
   */
  interface FrameSource {
    void onDisplayStarted(Display display);

    CapturedFrame captureFrame(Display display);

    void onDisplayStopped(Display display);

    boolean shouldCapture(Display display);
  }

  private static final long INTERVAL = 100;
  /**
   * Frames are skipped while more than this many bytes wait on the socket.
   */
  private static final long MAX_BUFFERED = 1 << 20;

  private final FrameSource source;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private Display display;

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      capture();
      // Reposting after the capture makes the gap 100 ms plus the capture time, not a fixed rate.
      handler.postDelayed(this, INTERVAL);
    }
  };

  ScreenCapturer(Application application, SessionStream stream, FrameSource source) {
    super(application, stream);
    this.source = source;
    stream.addListener(this);
    // A listener added now would miss a session that is already active, so start straight away in
    // that case.
    if (stream.isActive()) onSessionResumed(stream);
  }

  private void capture() {
    // The backlog is checked before any capture, so a slow socket skips frames instead of piling
    // them up; the limit 1 << 20 is 1,048,576 bytes.
    if (stream.getBufferedAmount() > MAX_BUFFERED || !source.shouldCapture(display)) return;

    CapturedFrame frame = source.captureFrame(display);
    if (frame == null || !frame.isChanged()) return;

    ByteArrayOutputStream image = new ByteArrayOutputStream();
    frame.bitmap.compress(Bitmap.CompressFormat.JPEG, 70, image);
    Map<String, Object> data = new HashMap<>();
    data.put("display", String.valueOf(display.getDisplayId()));
    data.put("image", image.toByteArray());
    data.put("width", frame.bitmap.getWidth());
    data.put("height", frame.bitmap.getHeight());
    stream.send(StreamProtocol.FRAME, data);
  }

  @Override
  public void onSessionResumed(SessionStream stream) {
    // display also serves as the running flag: non-null means the tick is posted, so a repeated
    // resume can't start a second loop.
    if (display != null) return;
    display = getDisplayManager().getDisplay(Display.DEFAULT_DISPLAY);
    source.onDisplayStarted(display);
    handler.post(tick);
  }

  @Override
  public void onSessionClosed(SessionStream stream) {
    if (display == null) return;
    handler.removeCallbacks(tick);
    source.onDisplayStopped(display);
    display = null;
  }
}
