/*
 * Checks the /licence rendezvous, where one WebSocket client provides a key and another requests
 * it. A request waits up to waitMs for a key and otherwise fails with an error. A provided key is
 * held only while its provider stays connected and is dropped once that connection closes, which
 * the first test watches through LicenceSocket.heldKey.
 */
package com.rensavik.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The licence rendezvous on /licence. */
class LicenceSocketTest {

    @BeforeAll
    static void start() throws Exception {
        TestBridge.start();
    }

    @Test
    void provideThenRequestHandsTheKeyOver() throws Exception {
        try (WsClient requester = WsClient.open("/licence")) {
            long t0 = System.currentTimeMillis();
            // With no provider the request blocks for the full 400 ms before failing, as the
            // elapsed-time check confirms.
            JSONObject none = requester.call("request", new JSONObject().put("waitMs", 400));
            assertEquals("No licence was offered", none.getString("error"));
            assertTrue(System.currentTimeMillis() - t0 >= 400);

            try (WsClient provider = WsClient.open("/licence")) {
                // A key with two dot-separated parts is refused and does not count as a provider
                // in status; the three-part key after it is accepted.
                assertEquals("This is not a Rensavik licence key",
                    provider.call("provide", new JSONObject().put("key", "a.b")).getString("error"));
                assertEquals(0, requester.call("status", null).getJSONObject("result").getInt("providers"));
                assertEquals("held", provider.call("provide", new JSONObject().put("key", "aa.bb.cc")).getString("result"));
                assertEquals("aa.bb.cc", requester.call("request", new JSONObject().put("waitMs", 100)).getString("result"));
                assertEquals(1, requester.call("status", null).getJSONObject("result").getInt("providers"));
            }
            // Closing the provider takes its key away.
            long end = System.currentTimeMillis() + 5000;
            // The key is removed only after the provider's socket has closed, so heldKey is polled
            // for up to 5 s before the error is expected.
            while (LicenceSocket.heldKey() != null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals("No licence was offered",
                requester.call("request", new JSONObject().put("waitMs", 100)).getString("error"));
        }
    }

    @Test
    void aWaitingRequestIsAnsweredWhenAKeyArrives() throws Exception {
        try (WsClient requester = WsClient.open("/licence"); WsClient provider = WsClient.open("/licence")) {
            // The key is provided 300 ms after the request starts waiting, so the answer must come
            // from a waiting request woken by the key's arrival, well inside the 10 s limit.
            Thread later = new Thread(() -> {
                try {
                    Thread.sleep(300);
                    provider.call("provide", new JSONObject().put("key", "x.y.z"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            later.start();
            assertEquals("x.y.z", requester.call("request", new JSONObject().put("waitMs", 10_000)).getString("result"));
            later.join();
        }
    }
}
