package com.rensavik.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.rensavik.bridge.ui.TrayUi;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The desktop program, notify, sound and app.open, and the tray click, on the desktop
 * that scripts/desktop.sh starts: Xvfb with a tray and the stand-in browser, which appends each
 * address it opens to the file named by RENSAVIK_BROWSER_LOG.
 */
class DesktopTest {

    private static Path log;

    @BeforeAll
    static void start() throws Exception {
        String browserLog = System.getenv("RENSAVIK_BROWSER_LOG");
        if (System.getenv("DISPLAY") != null && browserLog != null && !GraphicsEnvironment.isHeadless()
            && SystemTray.isSupported()) {
            log = Path.of(browserLog);
            TestBridge.start();
            TrayUi.install();
            BridgeBusiness.activate(7, 9, "Desk test");
        }
    }

    @BeforeEach
    void needsDesktop() {
        assumeTrue(log != null, "no test desktop (DISPLAY with a system tray, RENSAVIK_BROWSER_LOG)");
    }

    @Test
    void bridgeAppInstallsTrayOpensAppAndASecondStartOnlyOpensIt() throws Exception {
        Path dir = Files.createTempDirectory("bridge-app");
        String url = "http://localhost:8080/app-" + System.nanoTime();
        Files.writeString(dir.resolve("bridge.properties"), "app.url=" + url + "\n");
        int port = TestBridge.freePort();
        Process first = app(dir, port, "first.log");
        try {
            assertEquals(List.of(url), lines(dir.resolve("opened.txt"), l -> l.size() >= 1));
            assertTrue(Files.readString(dir.resolve("first.log")).contains("Tray icon installed"));
            Process second = app(dir, port, "second.log");
            assertTrue(second.waitFor(60, TimeUnit.SECONDS), "second start did not exit");
            assertEquals(0, second.exitValue());
            assertEquals(List.of(url, url), lines(dir.resolve("opened.txt"), l -> l.size() >= 2));
            assertFalse(Files.readString(dir.resolve("second.log")).contains("Tray icon installed"));
        } finally {
            first.destroy();
        }
    }

    @Test
    void notifySoundAndAppOpenAnswer() throws Exception {
        String link = "http://localhost:8080/popup-" + System.nanoTime();
        try (WsClient c = WsClient.open("/notify")) {
            assertEquals("shown", c.call("notify", new JSONObject().put("title", "Order")
                .put("message", "42 is ready")).getString("result"));
            assertEquals("shown", c.call("notify", new JSONObject().put("message", "Bell")
                .put("sound", "order-bell")).getString("result"));
            assertEquals("played", c.call("sound.play", new JSONObject().put("name", "order-bell"))
                .getString("result"));
            assertTrue(c.call("sound.play", new JSONObject().put("name", "siren")).has("error"));
            assertEquals("opened", c.call("app.open", new JSONObject().put("url", link))
                .getString("result"));
            assertTrue(c.call("app.open", new JSONObject().put("url", "https://elsewhere.example/"))
                .has("error"));
        }
        lines(log, l -> l.contains(link));
    }

    @Test
    void trayClickOpensTheLastPopUpLinkOnce() throws Exception {
        String older = "http://localhost:8080/older-" + System.nanoTime();
        String latest = "http://localhost:8080/latest-" + System.nanoTime();
        try (WsClient c = WsClient.open("/notify")) {
            c.call("notify", new JSONObject().put("message", "first").put("url", older));
            c.call("notify", new JSONObject().put("message", "second").put("url", latest));
        }
        int before = lines(log, l -> true).size();
        TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
        for (int i = 0; i < 2; i++) {
            Toolkit.getDefaultToolkit().getSystemEventQueue()
                .postEvent(new ActionEvent(icon, ActionEvent.ACTION_PERFORMED, null));
        }
        // The second click opens the default address, not the latest link again.
        List<String> opened = lines(log, l -> l.size() >= before + 2 && l.contains(latest));
        assertEquals(1, opened.stream().filter(latest::equals).count(), opened.toString());
        assertFalse(opened.contains(older), opened.toString());
    }

    /** Starts BridgeApp in a child JVM in {@code dir}, its browser recording to dir/opened.txt. */
    private static Process app(Path dir, int port, String output) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), "-Drensavik.bridge.port=" + port,
            "-Drensavik.home=" + dir.resolve("home"), "com.rensavik.bridge.BridgeApp");
        pb.environment().put("RENSAVIK_BROWSER_LOG", dir.resolve("opened.txt").toString());
        return pb.directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve(output).toFile()).start();
    }

    /** The addresses in {@code file} once they satisfy {@code done} (waits up to 30 s). */
    private static List<String> lines(Path file, Predicate<List<String>> done) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        List<String> lines;
        while (!done.test(lines = Files.exists(file) ? Files.readAllLines(file) : List.of())
            && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(done.test(lines), "the stand-in browser opened " + lines);
        return lines;
    }
}
