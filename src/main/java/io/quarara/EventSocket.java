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

import h5.f_2;
import h5.l_2;
import h5.n_2;
import i7.b0_2;
import i7.f0_2;
import i7.g0_2;
import i7.x_2;
import i7.z_2;
import w7.i_2;

/**
 * A WebSocket which tracks unacknowledged messages and reestablishes connections as needed
 */
final class EventSocket {
    /**
     * Monitor the events of the socket connection.
     */
    private final g0_2 socketListener = new g0_2() {
        // Close callback: mark the socket down and try again. After close() has nulled socket,
        // scheduleReconnect does nothing.
        @Override
        public void a(f0_2 webSocket, int code, String reason) {
            connected = false;
            scheduleReconnect();
        }

        @Override
        public void c(f0_2 webSocket, final Throwable throwable, final b0_2 closeReason) {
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
        public void e(f0_2 webSocket, i_2 payload) {
            try {
                l_2 cbor = l_2.L(payload.C());

                // Acks only move lastAckId forward for getLatency and are never passed to event
                // listeners.
                l_2 ack = cbor.g1("ack");
                if (ack != null && ack.n1() == n_2.Integer) {
                    lastAckId = ack.r();
                    return;
                }

                l_2 eventKey = cbor.g1("event");
                if (eventKey == null || eventKey.n1() != n_2.TextString) {
                    Log.w("QuararaIO", "Invalid event: " + eventKey);
                    return;
                }

                final l_2 eventItem = eventKey;

                // A message with no data gets an empty map. Non-map data drops the whole message,
                // and non-string keys are skipped.
                Object data = decodeValue(cbor.g1("data"));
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
                        String eventName = eventItem.x();
                        HashSet<EventListener> listeners = eventListeners.get(eventName);
                        if (listeners != null) {
                            for(EventListener listener : listeners) {
                                listener.onEvent(fields);
                            }
                        }
                    }
                });
            } catch (f_2 e) {
                Log.w("QuararaIO", "Invalid CBOR");
            }
        }

        @Override
        public void f(f0_2 webSocket, b0_2 endpoint) {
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

    private final x_2 client;
    private f0_2 socket;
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
        z_2 getSource();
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
        void onError(Throwable throwable, b0_2 closeReason);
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
    private Object decodeValue(l_2 cbor) {
        if (cbor == null) {
            return null;
        }

        switch (cbor.n1()) {
            case Boolean:
                return cbor.j();

            case SimpleValue:
                return cbor.l1();

            case Number:
            case Integer: {
                if (cbor.D()) {
                    return cbor.o();
                } else {
                    return cbor.r();
                }
            }

            case FloatingPoint: {
                if (cbor.C()) {
                    return cbor.w();
                } else {
                    return cbor.k();
                }
            }

            case TextString:
                return cbor.x();

            case ByteString:
                return cbor.n0();

            case Map: {
                HashMap<String, Object> result = new HashMap<>();
                // Keys are read as text strings, whatever CBOR type they hold.
                for (l_2 key : cbor.i1()) {
                    result.put(key.x(), decodeValue(cbor.f1(key)));
                }
                return result;
            }

            case Array: {
                Vector result = new Vector();
                for (l_2 item : cbor.o1()) {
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
    private synchronized f0_2 connect(final ConnectionProvider provider) {
        // Ids restart for every connection, so acks left over from an old socket cannot skew the
        // latency.
        lastAckId = 0;
        nextId = 0;

        return client.A(provider.getSource(), socketListener);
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
            socket.a(1001, "client disconnect");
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

        return socket.b();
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
        l_2.N0(l_2.b0(message), stream);
        i_2 cbor = i_2.s(stream.toByteArray());
        socket.g(cbor);
    }
}
