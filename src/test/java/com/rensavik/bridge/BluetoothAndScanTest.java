package com.rensavik.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Bluetooth and the barcode scanner. Both talk to Windows (PowerShell, kernel32); here the
 * code takes its other branch, as written.
 */
class BluetoothAndScanTest {

    @BeforeAll
    static void start() throws Exception {
        // A scanner saved before start-up is started with the server.
        Path home = Files.createTempDirectory("rensavik-home");
        System.setProperty("rensavik.home", home.toString());
        Path saved = home.resolve("data/scanner/barcode-scanner.json");
        Files.createDirectories(saved.getParent());
        Files.write(saved, "{\"scanner\":{\"port\":\"com7\",\"baud\":19200}}".getBytes(StandardCharsets.UTF_8));
        TestBridge.start();
    }

    @Test
    void bluetoothAnswersAsWrittenOffWindows() throws Exception {
        try (WsClient c = WsClient.open("/print")) {
            assertEquals("The desktop app is not activated yet", c.call("printers.bluetooth", null).getString("error"));
            BridgeBusiness.activate(7, 8, "Shop");
            try {
                assertEquals(0, c.call("printers.bluetooth", null).getJSONArray("result").length());
            } finally {
                BridgeBusiness.deactivate(8);
            }
            // The Bluetooth queue works without activation; the helper is Windows only.
            assertEquals("Bluetooth printer setup needs Windows", c.call("bt.radio", null).getString("error"));
            assertEquals("Bluetooth printer setup needs Windows",
                c.call("bt.scan", new JSONObject().put("ms", 500)).getString("error"));
            assertEquals("Choose a device first", c.call("bt.pair", new JSONObject().put("id", "")).getString("error"));
            assertEquals("The PIN can only have letters and numbers",
                c.call("bt.pair", new JSONObject().put("id", "x-AABB").put("pin", "12 34")).getString("error"));
        }
    }

    @Test
    void scannerSettingsStatusAndPorts() throws Exception {
        try (WsClient c = WsClient.open("/scan")) {
            // The saved scanner was started at start-up; its reader reports why it cannot open.
            JSONObject st = waitForState(c, "error");
            assertEquals("COM7", st.getJSONObject("scanner").getString("port"));
            assertEquals("Serial scanners need Windows", st.getString("error"));

            assertTrue(c.call("scan.listen", null).getJSONObject("result").getBoolean("listening"));
            assertEquals(1, c.call("scan.status", null).getJSONObject("result").getInt("listeners"));

            JSONObject saved = c.call("scan.settings.set", new JSONObject().put("scanner",
                new JSONObject().put("port", " com12 ").put("baud", 1234).put("label", " "))).getJSONObject("result");
            JSONObject sc = saved.getJSONObject("scanner");
            assertEquals("COM12", sc.getString("port"));
            assertEquals(9600, sc.getInt("baud"));
            assertEquals("COM12", sc.getString("label"));
            assertEquals("COM12", c.call("scan.settings.get", null).getJSONObject("result")
                .getJSONObject("scanner").getString("port"));
            assertEquals("COM12", waitForState(c, "error").getJSONObject("scanner").getString("port"));

            // An invalid port unpairs the scanner and stops the reader.
            assertEquals(0, c.call("scan.settings.set", new JSONObject().put("scanner",
                new JSONObject().put("port", "/dev/ttyS0"))).getJSONObject("result").length());
            assertEquals("off", c.call("scan.status", null).getJSONObject("result").getString("state"));

            JSONObject ports = c.call("scan.ports", null).getJSONObject("result");
            assertEquals(0, ports.getJSONArray("ports").length());
            assertEquals("Choose the scanner's COM port first", c.call("scan.test", null).getString("error"));
            assertEquals("Serial scanners need Windows", c.call("scan.test",
                new JSONObject().put("scanner", new JSONObject().put("port", "COM3")).put("ms", 0)).getString("error"));
        }
    }

    private static JSONObject waitForState(WsClient c, String state) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        JSONObject st;
        do {
            st = c.call("scan.status", null).getJSONObject("result");
            if (state.equals(st.getString("state"))) {
                return st;
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("Scanner never reached " + state + ": " + st);
    }
}
