package io.quarara;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import com.upokecenter.cbor.CBORException;
import com.upokecenter.cbor.CBORObject;
import com.upokecenter.cbor.CBORType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * A WebSocket which tracks unacknowledged messages and reestablishes connections as needed
 */
final class EventSocket {
    /**
     * Monitor the events of the socket connection.
     */
    private final WebSocketListener socketListener = new WebSocketListener() {
        // Close callback: mark the socket down and try again. After close() has nulled socket,
        // scheduleReconnect does nothing.
        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            connected = false;
            scheduleReconnect();
        }

        // The server closed first: answer its close, so that OkHttp ends the socket and calls
        // onClosed, which reconnects.
        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, final Throwable throwable, final Response closeReason) {
            // A failure schedules a reconnect before the error listeners are told, so their
            // callbacks cannot hold it up.
            connected = false;
            scheduleReconnect();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Iterate a copy so a listener can add or remove listeners while being
                    // notified.
                    Set<ErrorListener> listeners = new HashSet<>(errorListeners);
                    for (ErrorListener listener : listeners) {
                        listener.onError(throwable, closeReason);
                    }
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString payload) {
            try {
                CBORObject cbor = CBORObject.DecodeFromBytes(payload.toByteArray());

                // Acks only move lastAckId forward for getLatency and are never passed to event
                // listeners.
                CBORObject ack = cbor.get("ack");
                if (ack != null && ack.getType() == CBORType.Integer) {
                    lastAckId = ack.AsInt64Value();
                    return;
                }

                CBORObject eventKey = cbor.get("event");
                if (eventKey == null || eventKey.getType() != CBORType.TextString) {
                    Log.w("QuararaIO", "Invalid event: " + eventKey);
                    return;
                }

                // A message with no data gets an empty map. Non-map data drops the whole message,
                // and non-string keys are skipped.
                Object data = decodeValue(cbor.get("data"));
                final Map<String, Object> fields = new HashMap<>();
                if (data != null) {
                    if (data instanceof Map) {
                        Map<Object, Object> map = (Map<Object, Object>) data;
                        for (Object key : map.keySet()) {
                            Object value = map.get(key);
                            if (key instanceof String) {
                                fields.put((String)key, value);
                            }
                        }
                    } else {
                        Log.w("QuararaIO", "Invalid data type: " + data);
                        return;
                    }
                }

                // Listeners always run on the main looper, never on the socket thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An event name with no registered listeners is ignored.
                        String eventName = eventKey.AsString();
                        HashSet<EventListener> listeners = eventListeners.get(eventName);
                        if (listeners != null) {
                            for(EventListener listener : listeners) {
                                listener.onEvent(fields);
                            }
                        }
                    }
                });
            } catch (CBORException e) {
                Log.w("QuararaIO", "Invalid CBOR");
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // Reset so the next drop retries at once: backoffDelay(0) is 0 ms.
            connected = true;
            retryCount = 0;

            // Connect tasks are kept, not consumed, so every task runs again on every reconnect.
            Set<Runnable> connectTasksSnapshot = new HashSet<>(connectTasks);
            for (Runnable task : connectTasksSnapshot) {
                handler.post(task);
            }
        }
    };

    private final OkHttpClient client;
    private WebSocket socket;
    private final ConnectionProvider provider;

    private boolean connected = false;
    private int retryCount = 0;
    /**
     * In milliseconds. It caps the value that backoffDelay returns.
     */
    private double maxBackoff = 30000; // 30 seconds

    /**
     * Used to detect messages that were never acknowledged.
     */
    private long nextId = 0;
    /**
     * 0 means no ack has arrived on this connection; getLatency relies on that.
     */
    private long lastAckId = 0;

    private final HashMap<String, HashSet<EventListener>> eventListeners = new HashMap<>();
    private final HashSet<Runnable> connectTasks = new HashSet<>();
    private final HashSet<ErrorListener> errorListeners = new HashSet<>();

    private Timer timer;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * An interface for a class that can provide a request for a WebSocket.
     */
    public interface ConnectionProvider {
        /**
         * Gets a new request for a WebSocket.
         * @return a new request
         */
        Request getSource();
    }

    /**
     * An interface for an event listener.
     */
    public interface EventListener {
        /**
         * Called when an event is received.
         * @param data the data sent with the event
         */
        void onEvent(Map<String, Object> data);
    }

    /**
     * An interface for an error listener.
     */
    public interface ErrorListener {
        /**
         * Called when an error occurs.
         * @param throwable the cause of the failure
         * @param closeReason the response received with the failure, if any
         */
        void onError(Throwable throwable, Response closeReason);
    }

    EventSocket(ConnectionProvider provider) {
        this.provider = provider;

        this.client = HttpClientFactory.getSharedClient();

        // The socket starts connecting as soon as the object is built.
        this.socket = connect(provider);
    }

    /**
     * Decodes values received from the server. Booleans, numbers, strings and byte strings are
     * decoded into their respective Java types, maps into HashMaps keyed by strings and arrays
     * into Vectors of decoded values.
     * @param cbor a CBOR item
     * @return a Java instance of the value
     */
    private Object decodeValue(CBORObject cbor) {
        if (cbor == null) {
            return null;
        }

        switch (cbor.getType()) {
            case Boolean:
                return cbor.AsBoolean();

            case SimpleValue:
                return cbor.getSimpleValue();

            case Number:
            case Integer: {
                if (cbor.CanValueFitInInt32()) {
                    return cbor.AsInt32Value();
                } else {
                    return cbor.AsInt64Value();
                }
            }

            case FloatingPoint: {
                if (cbor.CanFitInSingle()) {
                    return cbor.AsSingle();
                } else {
                    return cbor.AsDouble();
                }
            }

            case TextString:
                return cbor.AsString();

            case ByteString:
                return cbor.GetByteString();

            case Map: {
                HashMap<String, Object> result = new HashMap<>();
                // Keys are read as text strings, whatever CBOR type they hold.
                for (CBORObject key : cbor.getKeys()) {
                    result.put(key.AsString(), decodeValue(cbor.get(key)));
                }
                return result;
            }

            case Array: {
                Vector result = new Vector();
                for (CBORObject item : cbor.getValues()) {
                    result.add(decodeValue(item));
                }
                return result;
            }
        }

        // Any type not listed above decodes to null.
        return null;
    }

    /**
     * Establishes a connection to the WebSocket endpoint provided.
     * @param provider an implementation of the ConnectionProvider
     * @return a WebSocket
     */
    private synchronized WebSocket connect(final ConnectionProvider provider) {
        // Ids restart for every connection, so acks left over from an old socket cannot skew the
        // latency.
        lastAckId = 0;
        nextId = 0;

        return client.newWebSocket(provider.getSource(), socketListener);
    }

    /**
     * Schedules a reconnection of the WebSocket after a backoff delay, unless one is already
     * pending or the socket has been closed.
     */
    private synchronized void scheduleReconnect() {
        // A null socket means close() was called, so no reconnect is wanted.
        if (socket == null) {
            return;
        }

        // At most one reconnect is pending at a time. Later failures add nothing.
        if (timer != null) {
            return;
        }

        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cleared before connecting, so a failure of the new socket can schedule the next
                // retry.
                timer = null;

                if (socket == null) {
                    Log.w("QuararaIO", "Socket tried to reconnect after close");
                    return;
                }

                socket = connect(provider);
            }
        }, backoffDelay(retryCount));
        retryCount++;
    }

    /**
     * Calculates a backoff delay.
     * @param retryCount the number of retries that have been attempted
     * @return an appropriate delay in milliseconds
     */
    private long backoffDelay(int retryCount) {
        // Applies jitter by picking a number between 1 and 1.5
        double multiplier = 1 + 0.5 * Math.random();
        // The cap is applied after the jitter, so delays at the cap carry no jitter. From about
        // retry 17 on, it is always 30000.
        return (long) Math.min(Math.pow(300 * retryCount, 1.2) * multiplier, this.maxBackoff);
    }

    /**
     * Milliseconds. It only affects reconnects scheduled after this call.
     */
    public void setMaxBackoff(long max) {
        this.maxBackoff = max;
    }

    /**
     * Disconnects the WebSocket.
     */
    void close() {
        eventListeners.clear();
        errorListeners.clear();
        connectTasks.clear();

        if (socket != null) {
            // 1001 is the WebSocket "going away" close status.
            socket.close(1001, "client disconnect");
        }

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        // Nulling the socket stops any timer task that is already running from reconnecting.
        socket = null;
    }

    /**
     * Determines whether or not the WebSocket is connected.
     * @return true if connected, otherwise false
     */
    boolean isConnected() {
        return connected;
    }

    /**
     * Calculates the latency of messages sent by comparing the ID of the last message sent to
     * the last acknowledged ID received.
     * @return a difference between the last acknowledged ID and the next ID
     */
    long getLatency() {
        // No acknowledgement has been received yet, so there is no latency to report.
        if (lastAckId == 0) {
            return 0;
        }

        // Messages not yet acknowledged. For example, nextId 10 and lastAckId 7 give 3.
        return nextId - lastAckId;
    }

    /**
     * Adds a task to be run when a connection is established.
     * @param task a runnable task
     */
    void addConnectTask(Runnable task) {
        connectTasks.add(task);
    }

    void addErrorListener(ErrorListener listener) {
        errorListeners.add(listener);
    }

    void addEventListener(String eventName, EventListener listener) {
        HashSet<EventListener> eventSet = eventListeners.get(eventName);
        if (eventSet == null) {
            eventSet = new HashSet<>();
            eventListeners.put(eventName, eventSet);
        }

        eventSet.add(listener);
    }

    long getBufferedAmount() {
        if (socket == null || !isConnected()) {
            // When not connected this reports the largest value, so any size check treats the
            // socket as full.
            return Long.MAX_VALUE;
        }

        return socket.queueSize();
    }

    void send(String eventName, Map<String, Object> data) throws IOException {
        // Messages sent while disconnected are dropped, not queued.
        if (!isConnected() || socket == null) {
            return;
        }

        // The first id after a connect is 1, so an ack of 0 is never mistaken for a real one.
        nextId++;

        HashMap<String, Object> message = new HashMap<>();
        message.put("event", eventName);
        message.put("data", data);
        message.put("id", nextId);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The message map is encoded as CBOR and sent as one binary frame.
        CBORObject.Write(CBORObject.FromObject(message), stream);
        ByteString cbor = ByteString.of(stream.toByteArray());
        socket.send(cbor);
    }
}
