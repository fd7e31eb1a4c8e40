/*
 * Wraps an EventSocket. Each connect task sends the attributes event, marks the stream active and
 * tells listeners it resumed. A socket error or close marks the stream inactive and tells
 * listeners once for each active period. Incoming touch, marker and frame events are parsed by
 * StreamProtocol and passed only to listeners that also implement StreamProtocol.EventListener;
 * events that fail to parse are logged and dropped.
 */
package io.quarara;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Request;

/**
 * The session with the server over one EventSocket. It is active from each connect until the
 * socket fails or the stream is closed. Listeners are told on the main looper; those that are also
 * StreamProtocol.EventListeners get the server's events.
 */
final class SessionStream {

  interface Listener {
    void onSessionClosed(SessionStream stream);

    void onSessionResumed(SessionStream stream);
  }

  private final EventSocket socket;
  private final Set<Listener> listeners = new LinkedHashSet<>();
  /**
   * Guards setClosed, so a close followed by a socket error notifies listeners only once.
   */
  private boolean active;

  /**
   * @param url the server's WebSocket endpoint
   * @param attributes sent to the server on every connect
   */
  SessionStream(final String url, final Map<String, Object> attributes) {
    socket = new EventSocket(new EventSocket.ConnectionProvider() {
      @Override
      public Request getSource() {
        return new Request.Builder().url(url).build();
      }
    });
    socket.addConnectTask(new Runnable() {
      @Override
      public void run() {
        // Attributes go out before listeners hear of the resume, so they precede anything a
        // listener sends in onSessionResumed.
        send(StreamProtocol.ATTRIBUTES, attributes);
        active = true;
        // A copy lets listeners remove themselves during the callback.
        for (Listener listener : new ArrayList<>(listeners)) {
          listener.onSessionResumed(SessionStream.this);
        }
      }
    });
    socket.addErrorListener(new EventSocket.ErrorListener() {
      @Override
      public void onError(Throwable throwable, okhttp3.Response closeReason) {
        Log.w("QuararaIO", "Session connection failed", throwable);
        setClosed();
      }
    });
    // The loop variable is final, so each anonymous listener captures its own event name.
    for (final String name : new String[] { StreamProtocol.TOUCH, StreamProtocol.MARKER, StreamProtocol.FRAME }) {
      socket.addEventListener(name, new EventSocket.EventListener() {
        @Override
        public void onEvent(Map<String, Object> data) {
          dispatch(name, data);
        }
      });
    }
  }

  private void dispatch(String name, Map<String, Object> data) {
    final BaseEvent event;
    try {
      event = StreamProtocol.parse(name, data);
    } catch (EventParseException e) {
      Log.w("QuararaIO", "Invalid " + name + " event", e);
      return;
    }
    for (Listener listener : new ArrayList<>(listeners)) {
      if (listener instanceof StreamProtocol.EventListener) {
        ((StreamProtocol.EventListener) listener).onSessionEvent(this, event);
      }
    }
  }

  private void setClosed() {
    if (!active) return;
    active = false;
    for (Listener listener : new ArrayList<>(listeners)) {
      listener.onSessionClosed(this);
    }
  }

  boolean isActive() {
    return active;
  }

  void addListener(Listener listener) {
    listeners.add(listener);
  }

  void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  /**
   * Bytes queued on the socket; the largest value while it is down.
   */
  long getBufferedAmount() {
    return socket.getBufferedAmount();
  }

  void send(String event, Map<String, Object> data) {
    try {
      socket.send(event, data);
    } catch (IOException e) {
      // Encoding failures are only logged; the caller is not told that the event was not sent.
      Log.w("QuararaIO", "Cannot encode " + event, e);
    }
  }

  void close() {
    socket.close();
    // Also runs if the socket never connected; with active false it then does nothing.
    setClosed();
  }
}
