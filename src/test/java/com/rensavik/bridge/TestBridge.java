/*
 * Starts the bridge for tests. It fills in the home folder and port system properties only where a
 * run has not already set them, then calls BridgeServer.start. Since system properties persist in
 * the JVM, every later call reuses the same home and port.
 */
package com.rensavik.bridge;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

/** Test helper: starts the bridge as {@code BridgeServer} joins it, on a free port and a fresh home. */
public final class TestBridge {

    public static final String ORIGIN = "http://localhost:8080";

    private TestBridge() {
    }

    /** A free loopback port. */
    public static int freePort() throws IOException {
        // Binding to port 0 lets the system pick a free port, which is read and then released as
        // the socket closes.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Starts the server once per test JVM. The home folder is {@code rensavik.home} when already
     * set, else a fresh temporary folder; the port is a free one.
     */
    public static synchronized Path start() throws Exception {
        if (System.getProperty("rensavik.home") == null) {
            System.setProperty("rensavik.home", Files.createTempDirectory("rensavik-home").toString());
        }
        if (System.getProperty("rensavik.bridge.port") == null) {
            System.setProperty("rensavik.bridge.port", String.valueOf(freePort()));
        }
        // Set on every call, overriding any value a run supplies, unlike home and port.
        System.setProperty("rensavik.startup.stagger.ms", "0");
        BridgeServer.start();
        return Path.of(System.getProperty("rensavik.home"));
    }

    public static int port() {
        return BridgeConfig.port();
    }
}
