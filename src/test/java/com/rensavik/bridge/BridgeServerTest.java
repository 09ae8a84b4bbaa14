package com.rensavik.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server starts and answers, the Origin rule and the bridge status. */
class BridgeServerTest {

    @BeforeAll
    static void start() throws Exception {
        TestBridge.start();
    }

    @Test
    void statusAnswersWithBusinessAsObject() throws Exception {
        for (String path : new String[] {"/print", "/notify", "/scan", "/api"}) {
            try (WsClient c = WsClient.open(path)) {
                JSONObject r = c.call("status", null);
                JSONObject st = r.getJSONObject("result");
                assertEquals("rensavik-bridge", st.getString("service"), path);
                JSONObject business = st.getJSONObject("business");
                assertFalse(business.getBoolean("active"), path);
                assertEquals(-1, business.getLong("oid"), path);
            }
        }
    }

    @Test
    void foreignOrMissingOriginIsRefused() {
        assertThrows(Exception.class, () -> WsClient.open("/print", "https://evil.example"));
        assertThrows(Exception.class, () -> WsClient.open("/licence", null));
        assertThrows(Exception.class, () -> WsClient.open("/speech", "http://localhost.evil.example"));
    }
}
