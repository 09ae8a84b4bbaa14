package com.rensavik.relay.client;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * A client for the RensaVik Relay interchange. Holds one websocket to the relay: lets the app push
 * frames to a peer, hears when that peer connects or drops, and receives its messages.
 *
 * <p>Transport, reading and reconnection run on their own thread; {@link #send} only queues, so it is
 * safe from the UI thread. Messages reach the app through a {@link Dispatcher} keyed by {@code type}.
 *
 * <p>The client backs off and reconnects when the link drops. When the server reports the licence
 * revoked, or this client replaced, it stops rather than reconnecting.
 */
public final class InterchangeClient implements Closeable {

    /** The interchange subprotocol. */
    public static final String DEFAULT_SUBPROTOCOL = "rensavik.relay.interchange.v1";

    /** The subprotocol offered in compatibility mode. */
    public static final String COMPAT_SUBPROTOCOL = "sense.v1";

    /** Whether the app joins as the hub or as a client. */
    public enum Role {
        HUB("hub"), CLIENT("client");

        final String wire;

        Role(String wire) {
            this.wire = wire;
        }
    }

    /**
     * The connection state machine.
     *
     * <ul>
     * <li>{@link #OFF} — not started;
     * <li>{@link #WAITING_FOR_LICENCE} — running; the licence supplier returns nothing yet;
     * <li>{@link #CONNECTING} — opening a socket, or backing off before reopening;
     * <li>{@link #CONNECTED} — welcomed; sends go out live;
     * <li>{@link #REVOKED} — the server said this licence is revoked; stopped;
     * <li>{@link #REPLACED} — the server denied this client as replaced; stopped.
     * </ul>
     */
    public enum State {
        OFF, WAITING_FOR_LICENCE, CONNECTING, CONNECTED, REVOKED, REPLACED
    }

    /** The outcome of a send. {@link #SENT} means queued to the socket, not delivered. */
    public enum Result {
        /** Accepted onto the outbound queue. Transport delivery is still not an application ack. */
        SENT,
        /** No welcomed interchange socket. */
        NOT_CONNECTED,
        /** The encoded frame exceeds the message-size limit. */
        TOO_LARGE,
        /** The outbound queue is at its byte cap. */
        QUEUE_FULL,
        /** The frame was not a JSON object, or lacked a required {@code id}. */
        INVALID
    }

    /**
     * Our standing in the relay room, as the server reported it when we attached. {@code hubOnline} is
     * whether a hub is currently online.
     */
    public static final class Welcome {
        public final String session;
        public final String role;
        public final String app;
        public final String channel;
        public final boolean hubOnline;
        public final int clients;

        Welcome(String session, String role, String app, String channel, boolean hubOnline, int clients) {
            this.session = session;
            this.role = role;
            this.app = app;
            this.channel = channel;
            this.hubOnline = hubOnline;
            this.clients = clients;
        }
    }

    /**
     * Receives the ack for a frame sent with {@link #sendTracked(Map, String, long, AckListener)}.
     * {@code json} is the whole ack frame.
     */
    public interface AckListener {
        void onAck(String json);

        /** When it times out, or the socket dies before the ack. */
        void onLost(String reason);
    }

    /** Called when a {@link #request} gets its answer, or the request fails. */
    public interface ResponseListener {
        void onResponse(String json);

        void onFailed(String reason);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        String url;
        String app = "";
        String client = "";
        String channel = "default";
        String subprotocol;
        String appVersion = "";
        Role role = Role.CLIENT;
        Supplier<String> licence;
        Supplier<String> org = () -> "";
        Supplier<String> agent = () -> "";
        Supplier<String> device = () -> "";
        long heartbeatMs = 25_000;
        long backoffFirstMs = 1_000;
        long backoffMaxMs = 60_000;
        long licenceWaitMs = 3_000;
        long helloTimeoutMs = 15_000;
        long tickMs = 200;
        int maxFrameBytes = 4 * 1024 * 1024;
        long maxQueuedBytes = 16L * 1024 * 1024;
        boolean compat;
        Connector connector = new Connector.Tls();
        Listener listener = new Listener() {};
        Outbox outbox;

        public Builder url(String v) {
            url = v;
            return this;
        }

        public Builder app(String v) {
            app = v;
            return this;
        }

        public Builder client(String v) {
            client = v;
            return this;
        }

        public Builder channel(String v) {
            channel = v == null || v.isEmpty() ? "default" : v;
            return this;
        }

        public Builder role(Role v) {
            role = v;
            return this;
        }

        public Builder subprotocol(String v) {
            subprotocol = v;
            return this;
        }

        public Builder appVersion(String v) {
            appVersion = v == null ? "" : v;
            return this;
        }

        public Builder licence(Supplier<String> v) {
            licence = v;
            return this;
        }

        public Builder org(Supplier<String> v) {
            org = v;
            return this;
        }

        public Builder org(String v) {
            org = () -> v;
            return this;
        }

        public Builder agent(Supplier<String> v) {
            agent = v;
            return this;
        }

        public Builder device(Supplier<String> v) {
            device = v;
            return this;
        }

        public Builder heartbeatMs(long v) {
            heartbeatMs = v;
            return this;
        }

        public Builder backoff(long firstMs, long maxMs) {
            backoffFirstMs = firstMs;
            backoffMaxMs = maxMs;
            return this;
        }

        public Builder licenceWaitMs(long v) {
            licenceWaitMs = v;
            return this;
        }

        public Builder helloTimeoutMs(long v) {
            helloTimeoutMs = v;
            return this;
        }

        public Builder tickMs(long v) {
            // Floor of 10 ms, so the writer's poll never spins.
            tickMs = Math.max(10, v);
            return this;
        }

        public Builder maxFrameBytes(int v) {
            maxFrameBytes = v;
            return this;
        }

        public Builder maxQueuedBytes(long v) {
            maxQueuedBytes = v;
            return this;
        }

        public Builder compat(boolean v) {
            compat = v;
            return this;
        }

        public Builder connector(Connector v) {
            connector = v;
            return this;
        }

        public Builder listener(Listener v) {
            listener = v;
            return this;
        }

        public Builder outbox(Outbox v) {
            outbox = v;
            return this;
        }

        public InterchangeClient build() {
            return new InterchangeClient(this);
        }
    }

    /** An outbound item: the bytes plus whether they count against the byte cap. */
    private static final class Out {
        final int opcode;
        final byte[] data;
        final boolean counted;

        Out(int opcode, byte[] data, boolean counted) {
            this.opcode = opcode;
            this.data = data;
            this.counted = counted;
        }
    }

    /** A tracked dispatch, held until its ack arrives or it expires. */
    private static final class Tracked {
        final String ackFor;
        final String id;
        final long deadline;
        final AckListener listener;

        Tracked(String ackFor, String id, long deadline, AckListener listener) {
            this.ackFor = ackFor;
            this.id = id;
            this.deadline = deadline;
            this.listener = listener;
        }

        /**
         * For ackFor "dispatch" and id "7" the key is "dispatch|7".
         */
        String key() {
            return ackFor + "|" + id;
        }
    }

    /** A request waiting for its answer. */
    private static final class Pending {
        final String req;
        final String type;
        final long deadline;
        final ResponseListener listener;

        Pending(String req, String type, long deadline, ResponseListener listener) {
            this.req = req;
            this.type = type;
            this.deadline = deadline;
            this.listener = listener;
        }
    }

    /**
     * The current socket. {@code ready} is flipped only after the welcome, so sends before then are
     * rejected rather than queued.
     */
    private final class Session {
        final Connector.Connection conn;
        final String key;
        final BlockingQueue<Out> queue = new LinkedBlockingQueue<>();
        final AtomicLong queued = new AtomicLong();
        final Map<String, Tracked> acks = new LinkedHashMap<>();
        final Map<String, Pending> requests = new LinkedHashMap<>();
        final long startedAt = System.currentTimeMillis();
        volatile boolean ready;
        volatile boolean closing;
        volatile boolean dead;
        volatile boolean welcomed;
        volatile String failure;
        volatile long lastRx = startedAt;
        volatile long lastTx = startedAt;
        Thread writer;

        Session(Connector.Connection conn, String key) {
            this.conn = conn;
            this.key = key;
        }

        /** @return whether the welcome arrived before it ended — i.e. whether it had been connected */
        boolean run() throws IOException {
            // Opcode 1: text frame.
            conn.sendFrame(1,
                    hello().getBytes(StandardCharsets.UTF_8));
            writer = new Thread(this::writeLoop, "interchange-writer");
            writer.setDaemon(true);
            writer.start();
            try {
                readLoop();
            } catch (IOException e) {
                String why = e.getMessage() == null ? "io" : e.getMessage();
                if (why.endsWith("too large") && !closing) {
                    notifyError("too_large", "inbound message over the limit", null);
                }
                // A deliberate close records no failure, so the run loop reports "closed". An
                // earlier reason is never overwritten.
                if (failure == null && !closing) failure = why;
            }
            return welcomed;
        }

        String hello() {
            Map<String, Object> h = new LinkedHashMap<>();
            h.put("type", "hello");
            h.put("v", 1);
            // Compat mode sends no role or channel. Its "app" carries the app version when one is
            // set, otherwise the app name.
            if (compat) {
                h.put("client", clientId);
                h.put("app", appVersion.isEmpty() ? app : appVersion);
            } else {
                h.put("app", app);
                h.put("role", role.wire);
                h.put("client", clientId);
                h.put("channel", channel);
            }
            String o = safe(org);
            if (!o.isEmpty()) {
                h.put("org", o);
            }
            // The licence is the key read when this session opened; the writer compares it with
            // the supplier once a second.
            h.put("licence", key);
            String a = safe(agent);
            if (!a.isEmpty()) {
                h.put("agent", a);
            }
            String d = safe(device);
            if (!d.isEmpty()) {
                h.put("device", d);
            }
            return Json.write(h);
        }

        /**
         * Queue one outbound item. Never blocks the caller.
         *
         * @param json    an application frame or pre-encoded response; bookkeeping callbacks use it
         * @param bytes   the UTF-8 form, so the size is not encoded twice
         * @param tracked set iff it should have its ack reported
         * @param pending set iff it was a {@link #request} awaiting a reply
         */
        Result offer(String json, byte[] bytes, Tracked tracked, Pending pending) {
            if (dead || closing) return Result.NOT_CONNECTED;
            // The cap counts bytes still waiting for the writer, not bytes sent. With the default
            // 16 MiB cap and 15 MiB queued, a 2 MiB frame gets QUEUE_FULL even though it is under
            // the 4 MiB frame limit.
            if (queued.get() + bytes.length > maxQueuedBytes) return Result.QUEUE_FULL;
            if (tracked != null) {
                // The outbox hears of the frame before it enters the ack map. An ack is only
                // matched through that map, so onAcked never reaches the outbox for an id it has
                // not seen.
                safeOnSent(tracked, json);
                synchronized (acks) {
                    acks.put(tracked.key(), tracked);
                }
            }
            if (pending != null) {
                synchronized (requests) {
                    requests.put(pending.req, pending);
                }
            }
            queued.addAndGet(bytes.length);
            queue.add(new Out(1, bytes, true));
            return Result.SENT;
        }

        void safeOnSent(Tracked t, String json) {
            if (outbox == null) return;
            try {
                outbox.onSent(t.ackFor, t.id, json);
            } catch (RuntimeException ignored) {
            }
        }

        /** Queue a control frame; it does not count against the byte cap. */
        void control(int opcode, byte[] payload) {
            queue.add(new Out(opcode, payload, false));
        }

        /** A deliberate close: the writer sends the close frame once idle, then closes the socket. */
        void requestClose() {
            closing = true;
        }

        void fail(String why) {
            if (failure == null) failure = why;
            abort();
        }

        void abort() {
            dead = true;
            try {
                conn.close();
            } catch (IOException ignored) {
            }
        }

        void finish(String reason) {
            // Marking the session dead ends the writer loop. Aborting unblocks the reader and the
            // writer's pending socket call. The join is skipped if this runs on the writer itself.
            dead = true;
            ready = false;
            abort();
            Thread w = writer;
            if (w != null && w != Thread.currentThread()) {
                try {
                    w.join(2_000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Anything still awaiting an ack or a reply is lost with the socket.
            List<Tracked> lostAcks;
            synchronized (acks) {
                // Entries are copied out under the lock and the callbacks run outside it, so a
                // slow or re-entrant listener cannot block offer().
                lostAcks = new ArrayList<>(acks.values());
                acks.clear();
            }
            for (Tracked t : lostAcks) {
                lose(t, "disconnected");
            }
            List<Pending> lostReq;
            synchronized (requests) {
                lostReq = new ArrayList<>(requests.values());
                requests.clear();
            }
            for (Pending p : lostReq) {
                try {
                    p.listener.onFailed("disconnected");
                } catch (RuntimeException ignored) {
                }
            }
        }

        void lose(Tracked t, String reason) {
            if (outbox != null) {
                try {
                    outbox.onLost(t.ackFor, t.id, reason);
                } catch (RuntimeException ignored) {
                }
            }
            if (t.listener != null) {
                try {
                    t.listener.onLost(reason);
                } catch (RuntimeException ignored) {
                }
            }
        }

        // -- writer ------------------------------------------------------------------------------

        void writeLoop() {
            long lastCheck = System.currentTimeMillis();
            long lastPing = lastCheck;
            try {
                while (!dead) {
                    Out out = queue.poll(tickMs, TimeUnit.MILLISECONDS);
                    long now = System.currentTimeMillis();
                    if (out != null) {
                        if (out.counted) {
                            // The bytes are released when the frame leaves the queue, before the
                            // write. The cap then tracks only what is still waiting.
                            queued.addAndGet(-out.data.length);
                        }
                        conn.sendFrame(out.opcode, out.data);
                        lastTx = now;
                        continue;
                    }
                    // This is reached only when a poll came back empty. Everything queued before
                    // requestClose() still goes out before the close frame.
                    if (closing) {
                        // Close frame (opcode 8) with status 1000, normal closure.
                        byte[] close = {(byte) (1000 >> 8), (byte) 1000};
                        try {
                            conn.sendFrame(8, close);
                        } catch (IOException ignored) {
                        }
                        dead = true;
                        conn.close();
                        return;
                    }
                    // Opcode 9: ping, when nothing was sent or nothing received for a heartbeat,
                    // at most once a heartbeat. Frames the app sends keep lastTx fresh, so only
                    // the ping's pong keeps lastRx fresh while the relay sends nothing else.
                    if (now - lastPing >= heartbeatMs
                            && (now - lastTx >= heartbeatMs || now - lastRx >= heartbeatMs)) {
                        conn.sendFrame(9, new byte[0]);
                        lastTx = now;
                        lastPing = now;
                    }
                    // Any inbound frame refreshes lastRx, pongs included. With the default 25 s
                    // heartbeat, 75 s of silence drops the socket.
                    if (now - lastRx > heartbeatMs * 3) {
                        fail("silent");
                        return;
                    }
                    if (!ready && now - startedAt > helloTimeoutMs) {
                        fail("no welcome");
                        return;
                    }
                    // Once a second, drop the socket if the licence changed, so the next
                    // connection uses the new one.
                    if (ready && now - lastCheck >= 1_000) {
                        lastCheck = now;
                        // safe() turns a null or throwing supplier into "". The key is never empty
                        // here, so that also counts as changed. The run loop then waits in
                        // WAITING_FOR_LICENCE.
                        if (!key.equals(safe(licence))) {
                            fail("licence changed");
                            return;
                        }
                    }
                    // Expiry is checked only on ticks where the queue was empty, because a sent
                    // frame skips to the next poll.
                    sweep(now);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                if (!dead && !closing) {
                    fail("write failed");
                }
            }
        }

        void sweep(long now) {
            // Expired entries are collected under the lock and reported after it is released, as
            // in finish().
            List<Tracked> expired = new ArrayList<>();
            synchronized (acks) {
                Iterator<Tracked> it = acks.values().iterator();
                while (it.hasNext()) {
                    Tracked t = it.next();
                    if (t.deadline <= now) {
                        it.remove();
                        expired.add(t);
                    }
                }
            }
            for (Tracked t : expired) {
                lose(t, "timeout");
            }
            List<Pending> late = new ArrayList<>();
            synchronized (requests) {
                Iterator<Pending> it = requests.values().iterator();
                while (it.hasNext()) {
                    Pending p = it.next();
                    if (p.deadline <= now) {
                        it.remove();
                        late.add(p);
                    }
                }
            }
            for (Pending p : late) {
                try {
                    p.listener.onFailed("timeout");
                } catch (RuntimeException ignored) {
                }
            }
        }

        // -- reader ------------------------------------------------------------------------------

        void readLoop() throws IOException {
            ByteArrayOutputStream partial = null;
            while (!dead) {
                WsFrames.Frame f = conn.readFrame();
                lastRx = System.currentTimeMillis();
                switch (f.opcode) {
                    case 1: // text
                    case 0: // continuation
                        // A new text frame discards any unfinished message. A continuation with no
                        // message started is ignored.
                        if (f.opcode == 1) {
                            partial = new ByteArrayOutputStream();
                        }
                        if (partial == null) continue;
                        partial.write(f.payload, 0, f.payload.length);
                        // The limit applies to the whole reassembled message, not to each
                        // fragment. Setting failure first keeps the reason "inbound too large";
                        // run() sees the exception text ending in "too large" and reports it to
                        // the app.
                        if (partial.size() > maxFrameBytes) {
                            failure = "inbound too large";
                            throw new IOException("message too large");
                        }
                        if (f.fin) {
                            String json = new String(partial.toByteArray(), StandardCharsets.UTF_8);
                            partial = null;
                            handle(json);
                        }
                        break;
                    case 9: // ping, answered with a pong (10)
                        // The pong echoes the ping's payload. It is a control item, so it is sent
                        // even before the welcome and ignores the byte cap.
                        control(10, f.payload);
                        break;
                    case 8: // close
                        // A server close ends reading. No close frame is sent back from here;
                        // finish() closes the socket.
                        return;
                    default:
                        break;
                }
            }
        }

        /** Tell the app something it should know; a throwing listener must not take the reader down. */
        void notifyError(String code, String detail, String req) {
            try {
                listener.onRelayError(code, detail, req);
            } catch (RuntimeException ignored) {
            }
        }

        String str(Map<String, Object> m, String k) {
            Object v = m.get(k);
            return v == null ? "" : String.valueOf(v);
        }

        void handle(String json) {
            Map<String, Object> m;
            try {
                Object parsed = Json.parse(json);
                if (!(parsed instanceof Map)) return;
                m = (Map<String, Object>) parsed;
            } catch (RuntimeException e) {
                return; // one bad frame must not end the loop
            }
            String type = str(m, "type");
            try {
                switch (type) {
                    // Frames with no type are ignored.
                    case "":
                        break;
                    case "welcome":
                        welcome(m);
                        break;
                    case "ping":
                        // An application-level ping gets an application-level pong through the
                        // uncounted control path.
                        control(1, "{\"type\":\"pong\"}".getBytes(StandardCharsets.UTF_8));
                        break;
                    case "pong":
                        break;
                    case "peer":
                        peer(m);
                        break;
                    case "revoked":
                    case "logout":
                        revoked(str(m, "reason"));
                        break;
                    case "denied": {
                        String reason = str(m, "reason");
                        // The reason is matched case-insensitively by substring. "revoked" wins if
                        // both words appear.
                        if (reason.toLowerCase(Locale.ROOT).contains("revoked")) {
                            revoked(reason);
                        } else if (reason.toLowerCase(Locale.ROOT).contains("replaced")) {
                            // Replaced: stop for good instead of reconnecting.
                            stopped = true;
                            failure = "replaced";
                            setState(State.REPLACED);
                            try {
                                listener.onDenied(reason);
                            } finally {
                                // The socket closes even if onDenied throws. The exception is then
                                // swallowed by the frame handler.
                                abort();
                            }
                        } else {
                            // Any other denial does not close the socket here. If the server keeps
                            // it open, the hello timeout ends it, and failure stays "denied"
                            // because fail() keeps the first reason.
                            failure = "denied";
                            listener.onDenied(reason);
                        }
                        break;
                    }
                    default: {
                        // After the welcome: errors, acks and replies are matched here; the rest go
                        // to the dispatcher by type.
                        if (!ready) break;
                        String req = str(m, "req");
                        if ("error".equals(type)) {
                            if (!req.isEmpty()) {
                                Pending p;
                                synchronized (requests) {
                                    p = requests.remove(req);
                                }
                                if (p != null) {
                                    String detail = str(m, "detail");
                                    // A code "busy" with detail "retry" reaches the listener as
                                    // "busy: retry"; with no detail, just "busy".
                                    p.listener.onFailed(str(m, "code")
                                            + (detail.isEmpty() ? "" : ": " + detail));
                                    break;
                                }
                            }
                            // Not an answer to anything we asked — tell the app, don't drop it.
                            listener.onRelayError(str(m, "code"), str(m, "detail"), req);
                            break;
                        }
                        if ("ack".equals(type)) {
                            Tracked t;
                            synchronized (acks) {
                                // Built the same way as Tracked.key(): for "dispatch" and id 7 the
                                // key is "dispatch|7". An ack with no match falls through to the
                                // reply and dispatcher paths.
                                t = acks.remove(str(m, "for") + "|" + str(m, "id"));
                            }
                            if (t != null) {
                                if (outbox != null) {
                                    outbox.onAcked(t.ackFor, t.id);
                                }
                                if (t.listener != null) {
                                    t.listener.onAck(json);
                                }
                                break;
                            }
                        }
                        // A reply echoes the req with a type other than the request's; "more" keeps it open.
                        if (!req.isEmpty()) {
                            Pending p;
                            synchronized (requests) {
                                p = requests.get(req);
                                // A frame carrying the request's own type is not its answer. With
                                // "more": true the entry stays, so later replies still arrive
                                // until it expires.
                                if (p == null || p.type.equals(type)) {
                                    p = null;
                                } else if (!Boolean.TRUE.equals(m.get("more"))) {
                                    requests.remove(req);
                                }
                            }
                            if (p != null) {
                                p.listener.onResponse(json);
                                break;
                            }
                        }
                        dispatcher.dispatch(type, json);
                        break;
                    }
                }
            } catch (RuntimeException e) {
                // A throwing listener or handler loses only this frame.
            }
        }

        void welcome(Map<String, Object> m) {
            // "desktop" and "phones" are read only when "hub" and "clients" are absent. Only a
            // JSON true counts as online, and a non-numeric count reads as 0.
            Object hub = m.containsKey("hub") ? m.get("hub") : m.get("desktop");
            Object clients = m.containsKey("clients") ? m.get("clients") : m.get("phones");
            Welcome w = new Welcome(str(m, "session"), str(m, "role"), str(m, "app"),
                    str(m, "channel"), Boolean.TRUE.equals(hub),
                    clients instanceof Number ? ((Number) clients).intValue() : 0);
            // ready is set before the state change and onWelcome, so sends made from those
            // callbacks are accepted. Resetting the backoff makes the next drop start again from
            // the first delay.
            welcomed = true;
            ready = true;
            backoff.reset();
            setState(State.CONNECTED);
            listener.onWelcome(w);
        }

        void peer(Map<String, Object> m) {
            // Peer notices before the welcome are ignored. A "client" key means a client peer;
            // otherwise the hub's state is read from "hub", or from "desktop" when "hub" is
            // absent.
            if (!ready) return;
            if (m.containsKey("client")) {
                listener.onClientPeer(str(m, "client"), str(m, "name"),
                        "online".equals(str(m, "state")));
                return;
            }
            String v = m.containsKey("hub") ? str(m, "hub") : str(m, "desktop");
            listener.onPeer("online".equals(v));
        }

        void revoked(String reason) {
            // Set before abort(), as in the replaced case, so the run loop stops for good.
            stopped = true;
            failure = "revoked";
            setState(State.REVOKED);
            try {
                listener.onRevoked(reason);
            } finally {
                abort();
            }
        }
    }

    private final URI uri;
    private final String app;
    private final String clientId;
    private final String channel;
    private final String appVersion;
    private final Role role;
    private final String subprotocol;
    private final boolean compat;
    private final Supplier<String> licence;
    private final Supplier<String> org;
    private final Supplier<String> agent;
    private final Supplier<String> device;
    private final long heartbeatMs;
    private final long licenceWaitMs;
    private final long helloTimeoutMs;
    private final long tickMs;
    private final int maxFrameBytes;
    private final long maxQueuedBytes;
    private final Connector connector;
    private final Listener listener;
    private final Outbox outbox;
    private final Backoff backoff;
    private final Dispatcher dispatcher = new Dispatcher();
    private final Object gate = new Object();

    private volatile State state = State.OFF;
    private volatile boolean running;
    /** A terminal stop (revoked / replaced), as opposed to {@link #close()}. Cleared by {@link #start()}. */
    private volatile boolean stopped;
    private volatile Session current;
    private Thread thread;

    private InterchangeClient(Builder b) {
        if (b.licence == null) {
            throw new IllegalArgumentException("licence supplier required");
        }
        if (b.url == null || b.url.trim().isEmpty()) {
            throw new IllegalArgumentException("url required");
        }
        if (!b.compat && (b.app == null || b.app.isEmpty())) {
            throw new IllegalArgumentException("app required");
        }
        String rawUrl = b.url.trim();
        if (b.compat && rawUrl.endsWith("/interchange")) {
            rawUrl = rawUrl.substring(0, rawUrl.length() - "/interchange".length()) + "/sense";
        }
        URI u;
        try {
            u = URI.create(rawUrl);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("url is not a valid address");
        }
        // Cleartext is allowed only to a loopback host.
        String host = u.getHost() == null ? "" : u.getHost();
        // URI.getHost() returns an IPv6 literal in brackets, hence "[::1]". Only these exact host
        // strings count as loopback.
        boolean loopback = host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]");
        boolean ok = "wss".equalsIgnoreCase(u.getScheme())
                || ("ws".equalsIgnoreCase(u.getScheme()) && loopback);
        if (!ok) {
            throw new IllegalArgumentException("url must be wss:// (ws:// only for a loopback host)");
        }
        this.uri = u;
        this.app = b.app == null ? "" : b.app;
        this.clientId = b.client == null ? "" : b.client;
        this.channel = b.channel;
        this.appVersion = b.appVersion;
        this.role = b.role;
        this.compat = b.compat;
        this.subprotocol = b.subprotocol != null ? b.subprotocol
                : (b.compat ? COMPAT_SUBPROTOCOL : DEFAULT_SUBPROTOCOL);
        this.licence = b.licence;
        this.org = b.org;
        this.agent = b.agent;
        this.device = b.device;
        // Floor of 20 ms, so the ping and silence checks never run on a zero or negative interval.
        this.heartbeatMs = Math.max(20, b.heartbeatMs);
        this.licenceWaitMs = b.licenceWaitMs;
        this.helloTimeoutMs = b.helloTimeoutMs;
        this.tickMs = b.tickMs;
        this.maxFrameBytes = b.maxFrameBytes;
        this.maxQueuedBytes = b.maxQueuedBytes;
        this.connector = b.connector;
        this.listener = b.listener;
        this.outbox = b.outbox;
        this.backoff = new Backoff(b.backoffFirstMs, b.backoffMaxMs);
    }

    /** The subprotocol offered on connection. See {@link #COMPAT_SUBPROTOCOL}. */
    public String subprotocol() {
        return subprotocol;
    }

    /** The live state; see {@link State}. */
    public State state() {
        return state;
    }

    /** Connected right now. */
    public boolean connected() {
        return state == State.CONNECTED;
    }

    public Dispatcher dispatcher() {
        return dispatcher;
    }

    public void on(String type, Dispatcher.Handler handler) {
        dispatcher.on(type, handler);
    }

    /** Start the background thread. Idempotent while running. */
    public synchronized void start() {
        if (running) return;
        running = true;
        // Clearing stopped lets a revoked or replaced client be started again.
        stopped = false;
        thread = new Thread(this::run, "interchange-client");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stop, and reconnect nothing. The session is asked to close, so the writer sends a close frame
     * once idle. The client thread is joined briefly; if it is still alive, the socket is aborted and
     * the thread interrupted. Calling it again is a quiet no-op.
     */
    @Override
    public void close() {
        Thread t;
        synchronized (this) {
            // close() is a no-op only when the client is neither running nor has a thread.
            if (!running && thread == null) return;
            running = false;
            t = thread;
            thread = null;
        }
        Session s = current;
        // The session closes via the writer, then the gate is notified to wake the run loop out of
        // a licence wait or backoff pause.
        if (s != null) s.requestClose();
        synchronized (gate) {
            gate.notifyAll();
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(3_000);
                // Still running: force the socket closed and give the thread a bounded grace.
                if (t.isAlive()) {
                    Session again = current;
                    if (again != null) again.abort();
                    t.interrupt();
                    t.join(2_000);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        setState(State.OFF);
    }

    // -- sending ---------------------------------------------------------------------------------

    /**
     * Send a frame. Never blocks the caller.
     *
     * <p>A {@link Result#SENT} means the frame was queued for the wire. It is not an interchange ack;
     * use {@link #sendTracked} for that.
     */
    public Result send(Map<String, Object> frame) {
        return send(Json.write(frame));
    }

    public Result send(String json) {
        // Only a leading "{" is checked; leading whitespace makes the frame INVALID.
        if (json == null || !json.startsWith("{")) return Result.INVALID;
        return submit(json, null, null);
    }

    /**
     * Address one client by setting {@code to} on the top-level frame.
     *
     * @see #send(Map)
     */
    public Result sendTo(String clientId, Map<String, Object> frame) {
        // The caller's map is copied, not changed. Any existing "to" is overwritten.
        Map<String, Object> f = new LinkedHashMap<>(frame);
        f.put("to", clientId);
        return send(f);
    }

    /**
     * Send a frame and track its ack. The id is whatever the caller put in {@code id}. The tracking key
     * is {@code (ackFor, id)}, so frames of different kinds may share an id without one retiring the
     * other.
     *
     * @param ackFor what the ack refers to — the app's vocabulary, e.g. a dispatch type
     * @param timeoutMs when to give up and report {@link AckListener#onLost(String)}
     * @return {@link Result#INVALID} if the frame has no {@code id}
     */
    public Result sendTracked(Map<String, Object> frame, String ackFor, long timeoutMs, AckListener listener) {
        Object id = frame.get("id");
        if (id == null) return Result.INVALID;
        // The id is keyed by String.valueOf. The deadline starts now, so time spent queued counts
        // against the timeout.
        Tracked t = new Tracked(ackFor == null ? "" : ackFor, String.valueOf(id),
                System.currentTimeMillis() + timeoutMs, listener);
        return submit(Json.write(frame), t, null);
    }

    /**
     * Send a request and hand back the frame that answers it. If the frame has no {@code req}, one is
     * minted and merged in; the reply is whichever frame comes back carrying that {@code req} with a
     * different type.
     */
    public Result request(Map<String, Object> frame, long timeoutMs, ResponseListener listener) {
        Map<String, Object> f = new LinkedHashMap<>(frame);
        Object req = f.get("req");
        if (req == null || String.valueOf(req).isEmpty()) {
            // The minted req is merged into a copy, so the caller's map is left unchanged.
            req = UUID.randomUUID().toString();
            f.put("req", req);
        }
        Pending p = new Pending(String.valueOf(req), String.valueOf(f.get("type")),
                System.currentTimeMillis() + timeoutMs, listener);
        return submit(Json.write(f), null, p);
    }

    /** Submit an already-built application frame or pre-encoded response to the active socket. */
    private Result submit(String json, Tracked tracked, Pending pending) {
        Session s = current;
        // Nothing is held across reconnects. Without a welcomed session a send is refused, not
        // queued.
        if (s == null || !s.ready) return Result.NOT_CONNECTED;
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // The limit applies to the UTF-8 byte length, not the character count.
        if (bytes.length > maxFrameBytes) return Result.TOO_LARGE;
        return s.offer(json, bytes, tracked, pending);
    }

    // -- internals -------------------------------------------------------------------------------

    private void setState(State s) {
        // Listeners hear only real changes; repeating a state is silent.
        if (state == s) return;
        state = s;
        try {
            listener.onState(s);
        } catch (RuntimeException ignored) {
        }
    }

    private String safe(Supplier<String> p) {
        try {
            String v = p.get();
            return v == null ? "" : v;
        } catch (RuntimeException e) {
            return "";
        }
    }

    private void pause(long ms) {
        synchronized (gate) {
            try {
                // An interrupt during the wait clears running, so the run loop ends.
                if (running && ms > 0) gate.wait(ms);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    private void run() {
        while (running && !stopped) {
            String key = safe(licence);
            // With no licence yet, the loop polls the supplier every licenceWaitMs.
            if (key.isEmpty()) {
                setState(State.WAITING_FOR_LICENCE);
                pause(licenceWaitMs);
                continue;
            }
            setState(State.CONNECTING);
            Session s = null;
            String why = "";
            boolean wasConnected = false;
            try {
                Connector.Connection conn = connector.open(uri, subprotocol, maxFrameBytes);
                s = new Session(conn, key);
                // current is published before the running check, so a close() that raced in either
                // sees this session or is caught right here.
                current = s;
                if (!running) {
                    s.abort();
                    break;
                }
                wasConnected = s.run();
                why = s.failure == null ? "closed" : s.failure;
            } catch (IOException | RuntimeException e) {
                // A failure to open or run reports the exception's simple class name as the
                // reason.
                why = e.getClass().getSimpleName();
            } finally {
                // current is cleared before finish(), so submit() already answers NOT_CONNECTED
                // while pending callbacks fire.
                current = null;
                if (s != null) {
                    s.finish(why);
                }
            }
            try {
                listener.onDisconnected(wasConnected, why);
            } catch (RuntimeException ignored) {
            }
            // Between attempts the state stays CONNECTING while the backoff delay runs. close()
            // cuts the pause short.
            if (!running || stopped) break;
            setState(State.CONNECTING);
            pause(backoff.next());
        }
        // A terminal stop clears running and thread itself, so a later start() can launch a new
        // thread.
        if (stopped) {
            synchronized (this) {
                running = false;
                thread = null;
            }
            // REVOKED is the default terminal state unless the denial already set REPLACED.
            if (state != State.REPLACED) setState(State.REVOKED);
        } else {
            setState(State.OFF);
        }
    }
}
