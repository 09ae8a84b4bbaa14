/*
 * Starts a RelayHub on a free port and points the bridge's relay URL and poll interval at it
 * through system properties, set before TestBridge.start. The /api status reports the relay state.
 * The test polls that state while a licence key is provided, and again after the key is withdrawn
 * by closing its socket.
 */
package com.rensavik.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rensavik.stubs.relayhub.RelayHub;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

import org.codehaus.jettison.json.JSONObject;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/** A licence key provided on /licence opens the relay link; closing the provider ends it. */
class RelayPresenceTest {

    @Test
    void licenceKeyOpensAndClosesTheRelayLink() throws Exception {
        int hubPort = TestBridge.freePort();
        Server hub = RelayHub.start(hubPort);
        System.setProperty("rensavik.relay.url", "ws://127.0.0.1:" + hubPort + "/interchange");
        // A one-second poll keeps each state change well inside the 15 s limit of awaitRelay.
        System.setProperty("rensavik.relay.poll.seconds", "1");
        TestBridge.start();
        try (WsClient api = WsClient.open("/api")) {
            assertTrue(Set.of("off", "connecting").contains(relay(api)));
            // The middle part of the key is unpadded base64url of a small JSON object, placed
            // between the parts h and s to give the three-part shape /licence accepts.
            String claims = Base64.getUrlEncoder().withoutPadding()
                .encodeToString("{\"app_name\":\"shopdesk\"}".getBytes(StandardCharsets.UTF_8));
            WsClient licence = WsClient.open("/licence");
            JSONObject held = licence.call("provide", new JSONObject().put("key", "h." + claims + ".s"));
            assertEquals("held", held.getString("result"));
            awaitRelay(api, "connected");
            licence.close();
            awaitRelay(api, "off");
        } finally {
            hub.stop();
        }
    }

    private static String relay(WsClient api) throws Exception {
        return api.call("status", null).getJSONObject("result").getString("relay");
    }

    /**
     * Polls every 200 ms for up to 15 s, then reads the state once more, so a timeout fails
     * showing the last state seen.
     */
    private static void awaitRelay(WsClient api, String want) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (!want.equals(relay(api)) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals(want, relay(api));
    }
}
