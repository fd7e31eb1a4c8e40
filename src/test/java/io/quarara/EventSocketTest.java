/*
 * Starts an EventSocket against a local CobrowseServer and makes the server drop the connection
 * and then close it. After each, the test waits for a fresh connection, and finally sends a
 * message over the third one.
 */
package io.quarara;

import static org.junit.Assert.assertEquals;
import static stubs.AppStart.waitFor;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import okhttp3.Request;
import stubs.cobrowse.CobrowseServer;

@RunWith(RobolectricTestRunner.class)
public class EventSocketTest {

    /** The socket connects again after the server cuts the connection and after it closes it. */
    @Test
    public void reconnectsAfterTheServerDrops() throws Exception {
        try (CobrowseServer server = new CobrowseServer()) {
            // The socket gets a supplier that builds the request for server.url() plus "/socket".
            EventSocket socket = new EventSocket(() -> new Request.Builder().url(server.url() + "/socket").build());
            // The server's connection count must reach 2 and then 3, so each reconnection opens a
            // new connection.
            waitFor("the first connection", () -> server.connections.get() == 1 && socket.isConnected());

            server.drop();
            waitFor("the reconnection after the drop", () -> server.connections.get() == 2 && socket.isConnected());
            server.closeSocket();
            waitFor("the reconnection after the close", () -> server.connections.get() == 3 && socket.isConnected());

            socket.send("ping", Map.of("n", 1));
            waitFor("the ping", () -> server.last("ping") != null);
            assertEquals(1, server.last("ping").get("id").AsInt32Value());
            socket.close();
        }
    }
}
