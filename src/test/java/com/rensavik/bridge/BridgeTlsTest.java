package com.rensavik.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The secure listener on port+9 and the renewal of its certificate while a key is held. */
class BridgeTlsTest {

    private static final char[] PASS = "KEYSTORE_PASSWORD".toCharArray();
    private static Path home;
    private static KeyStore trust;
    private static byte[] fresh;
    private static final List<String> AUTH = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("rensavik-home");
        System.setProperty("rensavik.home", home.toString());
        trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        // A certificate near its end (within tls.renew.days) is installed; a fresh one is served.
        Files.createDirectories(home.resolve("tls"));
        Files.write(home.resolve("tls/bridge.pem"), selfMade("near", 3));
        fresh = selfMade("fresh", 365);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/bundle", ex -> {
            AUTH.add(ex.getRequestHeaders().getFirst("Authorization"));
            ex.sendResponseHeaders(200, fresh.length);
            ex.getResponseBody().write(fresh);
            ex.close();
        });
        http.start();
        System.setProperty("rensavik.tls.hostname", "localhost");
        System.setProperty("rensavik.tls.bundle.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/bundle");
        System.setProperty("rensavik.tls.renew.first.seconds", "1");
        System.setProperty("rensavik.tls.renew.check.seconds", "1");
        TestBridge.start();
    }

    /** A self-signed certificate for localhost made with keytool, as a PEM bundle (chain + key). */
    private static byte[] selfMade(String alias, int days) throws Exception {
        File p12 = home.resolve(alias + ".p12").toFile();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost", "-validity", String.valueOf(days), "-storetype", "PKCS12",
            "-keystore", p12.getPath(), "-storepass", new String(PASS)).inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            ks.load(in, PASS);
        }
        trust.setCertificateEntry(alias, ks.getCertificate(alias));
        Base64.Encoder b64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
        return ("-----BEGIN CERTIFICATE-----\n" + b64.encodeToString(ks.getCertificate(alias).getEncoded())
            + "\n-----END CERTIFICATE-----\n-----BEGIN PRIVATE KEY-----\n"
            + b64.encodeToString(ks.getKey(alias, PASS).getEncoded()) + "\n-----END PRIVATE KEY-----\n")
            .getBytes(StandardCharsets.US_ASCII);
    }

    private static SSLContext trusting() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    /** The days the secure listener's certificate has left. */
    private static long servedDays() throws Exception {
        try (SSLSocket s = (SSLSocket) trusting().getSocketFactory().createSocket("127.0.0.1", TestBridge.port() + 9)) {
            s.startHandshake();
            X509Certificate leaf = (X509Certificate) s.getSession().getPeerCertificates()[0];
            return (leaf.getNotAfter().getTime() - System.currentTimeMillis()) / 86_400_000L;
        }
    }

    @Test
    void secureListenerAnswersAndRenewsWhileAKeyIsHeld() throws Exception {
        CompletableFuture<String> reply = new CompletableFuture<>();
        WebSocket ws = HttpClient.newBuilder().sslContext(trusting()).build().newWebSocketBuilder()
            .header("Origin", TestBridge.ORIGIN)
            .buildAsync(URI.create("wss://localhost:" + (TestBridge.port() + 9) + "/print"), new WebSocket.Listener() {
                @Override
                public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                    reply.complete(data.toString());
                    return null;
                }
            }).get(10, TimeUnit.SECONDS);
        ws.sendText("{\"uid\":1,\"action\":\"status\"}", true);
        assertEquals("rensavik-bridge", new JSONObject(reply.get(10, TimeUnit.SECONDS))
            .getJSONObject("result").getString("service"));
        assertTrue(servedDays() < 4);

        // No renewal without a licence key.
        Thread.sleep(2500);
        assertTrue(AUTH.isEmpty());
        try (WsClient provider = WsClient.open("/licence")) {
            provider.call("provide", new JSONObject().put("key", "k1.k2.k3"));
            long end = System.currentTimeMillis() + 15_000;
            while (servedDays() < 300 && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertTrue(servedDays() >= 300);
            assertEquals("Bearer k1.k2.k3", AUTH.get(0));
            assertEquals(new String(fresh, StandardCharsets.US_ASCII),
                Files.readString(home.resolve("tls/bridge.pem"), StandardCharsets.US_ASCII));
        }
    }
}
