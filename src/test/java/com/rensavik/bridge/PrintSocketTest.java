/*
 * Exercises the /print WebSocket against three kinds of destination: a CUPS queue whose name and
 * output file come from target/stubs/cups.env, a loopback TCP listener that captures whatever the
 * bridge sends, and a file under prints. It covers printer lookup and the online state, raw print
 * jobs, receipt settings round trips, and receipt printing. For receipts, the reply's mode tells
 * whether the rows were sent as code-page text or as a raster image. listener and collect work as
 * a pair: collect accepts one connection and returns all its bytes once the bridge closes it, so
 * each assertion sees exactly one job.
 */
package com.rensavik.bridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * System printers, print jobs, receipt settings and receipts on /print. The
 * system printer is the CUPS queue scripts/test.sh sets up, named with its output file in
 * target/stubs/cups.env.
 */
class PrintSocketTest {

    /**
     * Holds CUPS_QUEUE and CUPS_FILE from cups.env, loaded once in start before any test reads
     * them.
     */
    private static final Properties CUPS = new Properties();

    @BeforeAll
    static void start() throws Exception {
        try (InputStream in = Files.newInputStream(Path.of("target/stubs/cups.env"))) {
            CUPS.load(in);
        }
        BridgeBusiness.activate(7, 9, "Print shop");
        TestBridge.start();
    }

    @Test
    void systemPrintersAnswerFromTheCupsQueue() throws Exception {
        String queue = CUPS.getProperty("CUPS_QUEUE");
        try (WsClient c = WsClient.open("/print")) {
            assertEquals(queue, c.call("printers.getDefault", null).getString("result"));
            // A query returns a single printer name as a string, while no params returns an array
            // of all printers.
            assertEquals(queue, c.call("printers.find", query("RENSAVIK")).getString("result"));
            assertEquals("Specified printer could not be found.",
                c.call("printers.find", query("no-such-printer")).getString("error"));
            assertTrue(c.call("printers.find", null).getJSONArray("result").toString().contains(queue));
            // A queue refusing jobs reads "offline", accepting them again "online".
            new ProcessBuilder("cupsreject", queue).inheritIO().start().waitFor();
            try {
                JSONObject offline = c.call("printer.online", null).getJSONObject("result");
                assertEquals("offline", offline.getString("status"));
            } finally {
                new ProcessBuilder("cupsaccept", queue).inheritIO().start().waitFor();
            }
            JSONObject online = c.call("printer.online", null).getJSONObject("result");
            assertEquals("online", online.getString("status"));
            assertEquals(queue, online.getString("printer"));
        }
    }

    @Test
    void printDeliversRawBytesToEachKindOfPrinter() throws Exception {
        // The random UUID makes the bytes unique, so finding them in the shared CUPS output file
        // proves this run's job arrived.
        byte[] bytes = ("\u001b@job " + UUID.randomUUID() + "\n").getBytes(StandardCharsets.US_ASCII);
        try (WsClient c = WsClient.open("/print"); ServerSocket server = listener()) {
            CompletableFuture<byte[]> got = collect(server);
            JSONObject tcp = new JSONObject().put("host", "127.0.0.1").put("port", server.getLocalPort());
            // With host and port the job goes over a raw TCP connection, and got completes once
            // the bridge closes that connection.
            assertEquals("printed", c.call("print", job(tcp, bytes)).getString("result"));
            assertArrayEquals(bytes, got.get(20, TimeUnit.SECONDS));

            JSONObject queue = new JSONObject().put("name", CUPS.getProperty("CUPS_QUEUE"));
            assertEquals("printed", c.call("print", job(queue, bytes)).getString("result"));
            Path out = Path.of(CUPS.getProperty("CUPS_FILE"));
            String marker = new String(bytes, StandardCharsets.US_ASCII);
            // Polls up to 100 times at 200 ms, about 20 s, until the output file exists and holds
            // the marker.
            for (int i = 0; i < 100 && !(Files.exists(out) && Files.readString(out).contains(marker)); i++) {
                Thread.sleep(200);
            }
            assertTrue(Files.readString(out).contains(marker), "the CUPS queue got the job");

            // Only the file name is sent. The bridge writes the job under prints, relative to the
            // working directory, where the test reads it and then deletes it.
            Path file = Path.of("prints", "job-" + UUID.randomUUID() + ".bin");
            JSONObject toFile = new JSONObject().put("file", file.getFileName().toString());
            assertEquals("printed", c.call("print", job(toFile, bytes)).getString("result"));
            assertArrayEquals(bytes, Files.readAllBytes(file));
            Files.delete(file);

            JSONObject pdf = job(tcp, bytes);
            // Turning the first data entry's type from raw to pdf must give an error starting with
            // Unsupported print data.
            pdf.getJSONArray("data").getJSONObject(0).put("type", "pdf");
            assertTrue(c.call("print", pdf).getString("error").startsWith("Unsupported print data"));
        }
    }

    @Test
    void receiptSettingsKeepWhatWasSet() throws Exception {
        // In receipt settings a network printer's port goes under tcp, unlike port in raw jobs.
        // Nothing listens on 9101, because this test only stores settings.
        JSONObject printer = new JSONObject().put("kind", "network").put("host", "127.0.0.1").put("tcp", 9101);
        JSONObject set = new JSONObject().put("paper", 58).put("cols", 42).put("cut", false)
            .put("drawer", true).put("feed", 2).put("printer", printer);
        try (WsClient c = WsClient.open("/print")) {
            JSONObject saved = c.call("receipt.settings.set", new JSONObject().put("settings", set))
                .getJSONObject("result");
            JSONObject got = c.call("receipt.settings.get", null).getJSONObject("result");
            // Comparing the toString forms checks that get returns exactly what set returned.
            assertEquals(saved.toString(), got.toString());
            assertEquals(42, got.getInt("cols"));
            assertEquals("127.0.0.1", got.getJSONObject("printer").getString("host"));
            JSONObject list = c.call("receipt.printers", null).getJSONObject("result");
            // receipt.printers bundles the saved settings with the printers found, which must
            // include the CUPS queue.
            assertEquals(got.toString(), list.getJSONObject("settings").toString());
            assertTrue(list.getJSONArray("printers").toString().contains(CUPS.getProperty("CUPS_QUEUE")));
        }
    }

    @Test
    void receiptsPrintAsTextOrRasterAndKickTheDrawer() throws Exception {
        try (WsClient c = WsClient.open("/print")) {
            // Empty settings leave no saved printer, so a receipt sent without a printer of its
            // own fails with NO_PRINTER.
            c.call("receipt.settings.set", new JSONObject().put("settings", new JSONObject()));
            JSONObject latin = receipt("Café au lait  2  €7.00");
            assertTrue(c.call("receipt.print", latin).getString("error").startsWith("NO_PRINTER: "));

            // Each row pairs a receipt line with its expected mode. The Latin line with é and €
            // prints as text, while the second line, in a non-Latin script, falls back to raster.
            String[][] cases = {{"Café au lait  2  €7.00", "text"}, {"ชาเย็น  2  ฿90", "raster"}};
            for (String[] row : cases) {
                try (ServerSocket server = listener()) {
                    CompletableFuture<byte[]> got = collect(server);
                    // The printer given with the request is used even though the saved settings
                    // name none.
                    JSONObject p = receipt(row[0]).put("printer", new JSONObject().put("kind", "network")
                        .put("host", "127.0.0.1").put("tcp", server.getLocalPort()));
                    JSONObject r = c.call("receipt.print", p).getJSONObject("result");
                    assertEquals(row[1], r.getString("mode"));
                    byte[] sent = got.get(20, TimeUnit.SECONDS);
                    // The byte count in the reply must equal exactly what reached the socket.
                    assertEquals(r.getInt("bytes"), sent.length);
                    // ISO-8859-1 maps each byte to one char, so control sequences and the 0x82
                    // byte can be searched as string content.
                    String s = new String(sent, StandardCharsets.ISO_8859_1);
                    // Text mode selects code page 858 (ESC t 19), where é is 0x82; raster sends GS v 0.
                    assertEquals(row[1].equals("text"), s.contains("\u001bt\u0013") && s.contains("Caf\u0082"));
                    assertEquals(row[1].equals("raster"), s.contains("\u001dv0"));
                }
            }

            try (ServerSocket server = listener()) {
                CompletableFuture<byte[]> got = collect(server);
                JSONObject printer = new JSONObject().put("kind", "network").put("host", "127.0.0.1")
                    .put("tcp", server.getLocalPort());
                JSONObject settings = new JSONObject().put("printer", printer);
                // receipt.drawer takes its printer from the saved settings, so the settings are
                // pointed at this listener first.
                c.call("receipt.settings.set", new JSONObject().put("settings", settings));
                assertTrue(c.call("receipt.drawer", null).getJSONObject("result").getBoolean("opened"));
                // The drawer command must be exactly these five bytes, with nothing sent before or
                // after them.
                assertArrayEquals(new byte[] {0x1b, 'p', 0, 25, (byte) 250}, got.get(20, TimeUnit.SECONDS));
            }
        }
    }

    private static JSONObject query(String q) throws Exception {
        return new JSONObject().put("query", q);
    }

    /**
     * Builds a print request with one raw entry whose bytes are carried base64-encoded in data.
     */
    private static JSONObject job(JSONObject printer, byte[] bytes) throws Exception {
        JSONObject data = new JSONObject().put("type", "raw").put("format", "base64")
            .put("data", Base64.getEncoder().encodeToString(bytes));
        return new JSONObject().put("printer", printer).put("data", new JSONArray().put(data));
    }

    /**
     * Builds three rows: one with t, a and b set, a line row of dashes, and a row holding the
     * given text.
     */
    private static JSONObject receipt(String row) throws Exception {
        JSONArray rows = new JSONArray().put(new JSONObject().put("t", "Rensavik").put("a", "c").put("b", true))
            .put(new JSONObject().put("line", "-")).put(new JSONObject().put("t", row));
        return new JSONObject().put("receipt", new JSONObject().put("rows", rows));
    }

    private static ServerSocket listener() throws IOException {
        // Binds on the loopback address with a backlog of one and a system-chosen port. Each job
        // gets a fresh listener, so captured bytes never mix between jobs.
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    /** Everything the first connection to {@code server} sends. */
    private static CompletableFuture<byte[]> collect(ServerSocket server) {
        // Runs on the common pool. accept blocks until the bridge connects, and readAllBytes
        // returns only when the bridge closes its end, so callers bound the wait with get and a
        // timeout.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket s = server.accept()) {
                return s.getInputStream().readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
