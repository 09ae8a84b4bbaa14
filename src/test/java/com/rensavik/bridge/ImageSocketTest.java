/*
 * Drives the /image WebSocket of a bridge started once per class, next to an UploadReceiver on
 * port 18931 that saves what it receives into a temporary folder. One test stores a PNG and a JPEG
 * and waits for the background uploader. It then runs explicit upload rounds and checks three
 * things: the receiver folder, lookup by uploaded URL, and the bytes and Content-Type served back
 * over HTTP at each image's local path. The other test resolves a URL on the receiver's port into
 * a local copy. It also checks that a host outside the allowed list is never contacted and that
 * ImageStore.fileFor refuses paths leaving an image folder. Both tests share the received folder
 * and the one bridge.
 */
package com.rensavik.bridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rensavik.bridge.images.ImageStore;
import com.rensavik.stubs.images.UploadReceiver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Images stored, listed, served at /img, uploaded once to the receiver stand-in, resolved. */
class ImageSocketTest {

    /**
     * UploadReceiver writes into this folder. The first test reads uploaded files from here, and
     * the second plants shop.gif here so it can be fetched back.
     */
    private static Path received;

    @BeforeAll
    static void start() throws Exception {
        // The port is the one images.upload.url names in the test bridge.properties.
        received = Files.createTempDirectory("received");
        // The receiver is up before the bridge starts, because the first test expects the uploader
        // launched with the bridge to reach it within ten seconds.
        UploadReceiver.main(new String[] {"18931", received.toString()});
        BridgeBusiness.activate(7, 8, "Test shop");
        TestBridge.start();
    }

    /**
     * Encodes a blank 4 by 3 RGB image in the given ImageIO format. This gives small valid files
     * whose exact bytes are compared with what the bridge serves back.
     */
    private static byte[] picture(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    /**
     * Plain HTTP GET on the bridge port. local is a path such as the local field of an image
     * result, beginning with a slash.
     */
    private static HttpResponse<byte[]> get(String local) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create("http://127.0.0.1:" + TestBridge.port() + local)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void storeListServeAndUploadOnce() throws Exception {
        byte[] png = picture("png");
        byte[] jpg = picture("jpg");
        try (WsClient c = WsClient.open("/image")) {
            // The first image is sent as a data URL and the second as bare base64, so both input
            // forms are covered. Each result carries the id and local path used later.
            JSONObject a = c.call("image.store", new JSONObject().put("data",
                "data:image/png;base64," + Base64.getEncoder().encodeToString(png))).getJSONObject("result");
            // The uploader started at start-up sends it within a round or two.
            long end = System.currentTimeMillis() + 10_000;
            JSONObject st;
            // Polls status every 200 ms for up to 10 s. The loop ends as soon as uploaded is true,
            // and the assert after it reports a timeout.
            do {
                Thread.sleep(200);
                st = c.call("image.status", new JSONObject().put("id", a.getString("id"))).getJSONObject("result");
            } while (!st.getBoolean("uploaded") && System.currentTimeMillis() < end);
            assertTrue(st.getBoolean("uploaded"), "sent by the uploader started at start-up");
            // The JPEG is stored only after the PNG is confirmed uploaded, so it is still pending
            // when the explicit upload rounds run.
            JSONObject b = c.call("image.store", new JSONObject().put("data",
                Base64.getEncoder().encodeToString(jpg))).getJSONObject("result");

            String listed = c.call("image.list", null).getJSONArray("result").toString();
            assertTrue(listed.contains(a.getString("id")) && listed.contains(b.getString("id")), listed);
            // image.upload runs twice and only the second reply is checked. Every entry in it must
            // read uploaded, so the first round left nothing unsent.
            c.call("image.upload", null);
            JSONArray uploaded = c.call("image.upload", null).getJSONArray("result");
            for (int i = 0; i < uploaded.length(); i++) {
                assertTrue(uploaded.getJSONObject(i).getBoolean("uploaded"));
            }
            for (JSONObject r : new JSONObject[] {a, b}) {
                String id = r.getString("id");
                // Each id must appear in exactly one received file name. This shows neither image
                // was sent twice, despite the background uploader and two explicit rounds.
                String[] sent = received.toFile().list((d, n) -> n.contains(id));
                assertEquals(1, sent.length, id);
                // Status can also be looked up by public URL, built here from the receiver's
                // /pictures path and the received file name.
                JSONObject byUrl = c.call("image.status", new JSONObject().put("url",
                    "http://127.0.0.1:18931/pictures/" + sent[0])).getJSONObject("result");
                assertEquals(id, byUrl.getString("id"));
            }

            HttpResponse<byte[]> pngGot = get(a.getString("local"));
            assertArrayEquals(png, pngGot.body());
            // Content-Type follows the stored format: png gives image/png and jpg gives
            // image/jpeg.
            assertEquals("image/png", pngGot.headers().firstValue("Content-Type").orElse(""));
            HttpResponse<byte[]> jpgGot = get(b.getString("local"));
            assertArrayEquals(jpg, jpgGot.body());
            assertEquals("image/jpeg", jpgGot.headers().firstValue("Content-Type").orElse(""));

            // An unknown id yields an error field instead of a result.
            assertEquals("No such image on this computer",
                c.call("image.status", new JSONObject().put("id", "nope")).getString("error"));
        }
    }

    @Test
    void resolveFetchesOnlyFromAllowedHostsAndFilesStayInside() throws Exception {
        byte[] gif = picture("gif");
        // The GIF is written straight into the receiver's folder, so it is reachable under
        // /pictures without ever being uploaded.
        Files.write(received.resolve("shop.gif"), gif);
        // foreign is a listener on a random port that nothing should use; it only detects whether
        // the bridge tries to connect.
        try (WsClient c = WsClient.open("/image"); ServerSocket foreign = new ServerSocket(0)) {
            String url = "http://127.0.0.1:18931/pictures/shop.gif";
            JSONObject r = c.call("image.resolve", new JSONObject().put("url", url)).getJSONObject("result");
            assertEquals(url, r.getString("url"));
            assertArrayEquals(gif, get(r.getString("local")).body());

            // "localhost" is not in images.resolve.hosts: refused without a connection.
            assertTrue(c.call("image.resolve", new JSONObject().put("url",
                "http://localhost:" + foreign.getLocalPort() + "/x.png")).has("error"));
            // accept must time out after 500 ms, which proves the refused URL was never fetched.
            foreign.setSoTimeout(500);
            assertThrows(SocketTimeoutException.class, foreign::accept);

            // The local path splits on slashes into an empty part, img, the folder and the file
            // name. For example, /img/abc/x.gif gives index 2 as abc and index 3 as x.gif.
            String[] local = r.getString("local").split("/");
            File file = ImageStore.fileFor(local[2], local[3]);
            assertTrue(file.isFile());
            // fileFor returns null for a folder that steps out with dot-dot, and for images.json
            // one level above the image folders.
            assertNull(ImageStore.fileFor(local[2] + "/..", local[3]));
            assertNull(ImageStore.fileFor("..", "images.json"));
            // Asking for images.json inside an image folder over HTTP gives 404.
            assertEquals(404, get("/img/" + local[2] + "/images.json").statusCode());
        }
    }
}
