/*
 * Wraps a java.net.http WebSocket in a request and reply style. call tags each message with a
 * fresh uid and waits for the reply carrying it, while the listener assembles text frames into
 * JSON objects in one inbox queue. The same inbox holds pushed events, which event and pushed pick
 * out by field value. next skips anything it does not want and puts it back afterwards, so replies
 * and events can be awaited in any order.
 */
package com.rensavik.bridge;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.codehaus.jettison.json.JSONObject;

/** Test helper: a page's WebSocket client for one bridge path, sending with an Origin header. */
public final class WsClient implements AutoCloseable {

    /**
     * Every complete incoming JSON message waits here until a next call takes it.
     */
    private final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();
    /**
     * Starts at zero, so the first call sends uid 1.
     */
    private final AtomicInteger uids = new AtomicInteger();
    /**
     * Collects the parts of a text message split over several frames.
     */
    private final StringBuilder text = new StringBuilder();
    private WebSocket ws;

    private WsClient() {
    }

    /** Connects to {@code ws://127.0.0.1:<port><path>} with the test's allowed Origin. */
    public static WsClient open(String path) throws Exception {
        return open(path, TestBridge.ORIGIN);
    }

    /** Connects with the given Origin (none when null); fails when the handshake is refused. */
    public static WsClient open(String path, String origin) throws Exception {
        WsClient c = new WsClient();
        WebSocket.Builder b = HttpClient.newHttpClient().newWebSocketBuilder();
        if (origin != null) {
            b.header("Origin", origin);
        }
        c.ws = b.buildAsync(URI.create("ws://127.0.0.1:" + TestBridge.port() + path),
            new WebSocket.Listener() {
                @Override
                public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                    // Parts are appended until last is true; only then is the whole text parsed
                    // and the buffer cleared.
                    c.text.append(data);
                    if (last) {
                        try {
                            c.inbox.add(new JSONObject(c.text.toString()));
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                        c.text.setLength(0);
                    }
                    // Asks for the next frame; without this request the WebSocket delivers nothing
                    // more.
                    w.request(1);
                    return null;
                }
            }).get(10, TimeUnit.SECONDS);
        return c;
    }

    /** Sends an action and waits for the reply with the same uid (other messages are kept). */
    public JSONObject call(String action, JSONObject params) throws Exception {
        return call(action, params, 20_000);
    }

    public JSONObject call(String action, JSONObject params, long timeoutMs) throws Exception {
        // uids count per client, so two clients may send the same uid.
        int uid = uids.incrementAndGet();
        JSONObject msg = new JSONObject().put("uid", uid).put("action", action)
            .put("params", params == null ? new JSONObject() : params);
        ws.sendText(msg.toString(), true).get(10, TimeUnit.SECONDS);
        // Replies are matched on uid alone. Events carry no uid and stay queued for event or
        // pushed.
        return next(m -> m.has("uid") && m.optInt("uid", -1) == uid, timeoutMs, "reply to " + action);
    }

    /** The next message with no uid (a pushed event) whose {@code event} is {@code name}. */
    public JSONObject event(String name, long timeoutMs) throws Exception {
        return pushed("event", name, timeoutMs);
    }

    /** The next message with no uid whose {@code field} is {@code name} (an api.call's is {@code action}). */
    public JSONObject pushed(String field, String name, long timeoutMs) throws Exception {
        // optString with a null default means a message lacking the field never matches name.
        return next(m -> name.equals(m.optString(field, null)), timeoutMs, name + " message");
    }

    /** The next message that {@code wanted} accepts; the others stay in the inbox. */
    private JSONObject next(Predicate<JSONObject> wanted, long timeoutMs, String what) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        List<JSONObject> others = new ArrayList<>();
        try {
            while (System.currentTimeMillis() < end) {
                // poll waits only for the time left; a null result just loops back to the time
                // check.
                JSONObject m = inbox.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (m != null && wanted.test(m)) {
                    return m;
                }
                if (m != null) {
                    others.add(m);
                }
            }
        } finally {
            // Skipped messages are put back on success or timeout, but behind anything that
            // arrived meanwhile, so their order relative to newer messages can change.
            inbox.addAll(others);
        }
        throw new AssertionError("No " + what + " within " + timeoutMs + " ms");
    }

    /** Sends raw binary data (PCM frames on /speech). */
    public void sendBinary(byte[] data) throws Exception {
        ws.sendBinary(ByteBuffer.wrap(data), true).get(10, TimeUnit.SECONDS);
    }

    /** Sends a raw text frame as is. */
    public void sendText(String text) throws Exception {
        ws.sendText(text, true).get(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        // Sends a normal close frame and waits at most 5 s. Any failure or timeout is swallowed,
        // so closing in try-with-resources never throws.
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye").orTimeout(5, TimeUnit.SECONDS)
            .exceptionally(t -> null).join();
    }
}
