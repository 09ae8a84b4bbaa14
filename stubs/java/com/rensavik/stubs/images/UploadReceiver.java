// Stand-in for the picture upload endpoint (see the class comment); not part of the bridge.
package com.rensavik.stubs.images;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the vendor's picture upload endpoint ({@code images.upload.url}) that
 * {@code ImageStore.uploadPending()} sends pictures to, which cannot be had here.
 *
 * <p>{@code POST <any path>?id=..&name=<id>.<ext>} with the picture as the body keeps it in the
 * folder as {@code <n>-<name>} ({@code n} counting the uploads received, so a picture sent twice
 * shows twice) and answers {@code {"url":"http://<host>/pictures/<n>-<name>"}}, the address the
 * picture is then served at by {@code GET /pictures/<file>}.
 *
 * <p>Usage: {@code java -cp target/rensavik-bridge.jar:target/lib/* com.rensavik.stubs.images.UploadReceiver <port> <folder>}
 * (listens on 127.0.0.1 only).
 */
public final class UploadReceiver {

    private UploadReceiver() {
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        folder.mkdirs();
        AtomicInteger received = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                if ("POST".equals(ex.getRequestMethod())) {
                    String name = param(ex, "name");
                    if (name == null || !name.matches("[A-Za-z0-9_-]+\\.[a-z]+")) {
                        answer(ex, 400, "text/plain", "name missing or not a file name");
                        return;
                    }
                    String file = received.incrementAndGet() + "-" + name;
                    Files.write(new File(folder, file).toPath(), ex.getRequestBody().readAllBytes());
                    System.out.println("received " + file + " for business " + param(ex, "oid"));
                    answer(ex, 200, "application/json",
                        "{\"url\":\"http://" + ex.getRequestHeaders().getFirst("Host") + "/pictures/" + file + "\"}");
                    return;
                }
                String path = ex.getRequestURI().getPath();
                File f = path.startsWith("/pictures/") ? new File(folder, path.substring(10)) : null;
                if (f == null || f.getName().startsWith(".") || !f.getParentFile().equals(folder) || !f.isFile()) {
                    answer(ex, 404, "text/plain", "not found");
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, f.length());
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(f.toPath(), out);
                }
            } finally {
                ex.close();
            }
        });
        server.start();
        System.out.println("upload receiver on http://127.0.0.1:" + port + "/ keeping pictures in " + folder);
    }

    private static String param(HttpExchange ex, String key) {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(key + "=")) {
                    return java.net.URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void answer(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
