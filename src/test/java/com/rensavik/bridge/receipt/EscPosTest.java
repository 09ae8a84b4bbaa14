package com.rensavik.bridge.receipt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The ESC/POS rules receipts rest on. */
class EscPosTest {

    @Test
    void textModeRowsAndEnding() throws Exception {
        JSONArray rows = new JSONArray()
            .put(new JSONObject().put("t", "Hi").put("a", "r").put("b", true).put("s", "big"))
            .put(new JSONObject().put("line", "="))
            .put(new JSONObject().put("feed", 3));
        JSONObject settings = new JSONObject().put("cols", 32).put("feed", 2).put("cut", true).put("drawer", true);
        String s = latin(EscPos.encode(new JSONObject().put("rows", rows), settings));
        assertTrue(s.startsWith("\u001b@\u001bt\u0013"), s);
        assertTrue(s.contains("\u001ba\u0002\u001bE\u0001\u001d!\u0011Hi\n"), s);
        assertTrue(s.contains("\u001d!\u0000" + "=".repeat(32) + "\n\u001bd\u0003"), s);
        assertTrue(s.endsWith("\u001bd\u0002\u001dV\u0001\u001bp\u0000\u0019\u00fa"), s);
        s = latin(EscPos.encode(new JSONObject().put("rows", rows), settings.put("cut", false).put("drawer", false)));
        assertTrue(s.endsWith("\u001d!\u0000\u001bd\u0002"), s);
    }

    @Test
    void codePageDecidesTextOrRaster() throws Exception {
        JSONObject quotes = receipt("\u201cTea\u201d \u2013 2\u2026");
        assertEquals("text", EscPos.mode(quotes, new JSONObject()));
        assertTrue(latin(EscPos.encode(quotes, new JSONObject())).contains("\"Tea\" - 2...\n"));
        assertEquals("text", EscPos.mode(receipt("Tea  \u20ac2.00"), new JSONObject()));
        JSONObject cyrillic = receipt("\u0427\u0430\u0439  2");
        assertEquals("raster", EscPos.mode(cyrillic, new JSONObject()));
        assertTrue(latin(EscPos.encode(cyrillic, new JSONObject())).contains("\u001dv0"));
        assertThrows(IllegalArgumentException.class,
            () -> EscPos.encode(new JSONObject().put("rows", new JSONArray()), new JSONObject()));
    }

    private static JSONObject receipt(String text) throws Exception {
        return new JSONObject().put("rows", new JSONArray().put(new JSONObject().put("t", text)));
    }

    private static String latin(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
