/*
 * STAND-IN, not the real thing: the co-browsing SDK's server (io.quarara), which can't be had here.
 * It serves on 127.0.0.1, on okhttp's MockWebServer:
 * - any path but /licence: the EventSocket WebSocket. Binary CBOR maps {event, data, id} are
 *   recorded and answered with {ack: id}; send() pushes {event, data} to the app; drop() stops the
 *   server, which cuts the connection, and starts it again on a new port (url() gives the new one);
 *   closeSocket() closes the connection with a close frame.
 * - POST /licence: the licence service. It refuses every key (403, {"valid":false}).
 */
package stubs.cobrowse;

import com.upokecenter.cbor.CBORObject;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

/**
 * Runs one MockWebServer at a time behind a single shared dispatcher, so the received list and
 * both counters carry over when drop() shuts the server and starts a fresh one on a new port. The
 * socket field holds whichever WebSocket opened last, and send() and closeSocket() act on it.
 * onClosing answers a close from the client with code 1000, which completes the close handshake.
 */
public final class CobrowseServer implements Closeable {
    /** Every message received, in order. */
    public final List<CBORObject> received = new CopyOnWriteArrayList<>();
    public final AtomicInteger licenceRequests = new AtomicInteger();
    /** WebSocket connections opened so far. */
    public final AtomicInteger connections = new AtomicInteger();

    private final Dispatcher dispatcher = new Dispatcher() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            if (request.getPath().startsWith("/licence")) {
                licenceRequests.incrementAndGet();
                return new MockResponse().setResponseCode(403).setBody("{\"valid\":false}");
            }
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, okhttp3.Response response) {
                    socket = webSocket;
                    connections.incrementAndGet();
                }

                @Override
                public void onMessage(WebSocket webSocket, ByteString bytes) {
                    CBORObject message = CBORObject.DecodeFromBytes(bytes.toByteArray());
                    received.add(message);
                    webSocket.send(encode(Map.of("ack", message.get("id").AsInt64Value())));
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    webSocket.close(1000, null);
                }
            });
        }
    };
    private volatile MockWebServer server;
    private volatile WebSocket socket;

    public CobrowseServer() throws IOException {
        server = start();
    }

    private MockWebServer start() throws IOException {
        MockWebServer started = new MockWebServer();
        started.setDispatcher(dispatcher);
        started.start(InetAddress.getByName("127.0.0.1"), 0);
        return started;
    }

    /** The base URL, for the system property io.quarara.server. */
    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** The last message received with this event name, or null. */
    public CBORObject last(String event) {
        CBORObject found = null;
        for (CBORObject message : received) {
            if (event.equals(message.get("event").AsString())) found = message;
        }
        return found;
    }

    public void send(String event, Map<String, Object> data) {
        Map<String, Object> message = new HashMap<>();
        message.put("event", event);
        message.put("data", data);
        socket.send(encode(message));
    }

    public void drop() throws IOException {
        server.shutdown();
        server = start();
    }

    public void closeSocket() {
        socket.close(1001, "going away");
    }

    private static ByteString encode(Map<String, ?> map) {
        return ByteString.of(CBORObject.FromObject(map).EncodeToBytes());
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
