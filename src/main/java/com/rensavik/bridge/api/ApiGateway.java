package com.rensavik.bridge.api;

import com.rensavik.bridge.Peers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.websocket.Session;

import org.codehaus.jettison.json.JSONObject;
import org.eclipse.jetty.server.LocalConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes API requests to the module registered for the longest matching
 * path prefix: either an in-process local connector or a remote agent
 * reached over its websocket.
 *
 * Only registered prefixes can be forwarded to, so this cannot be used to
 * reach arbitrary addresses on the machine.
 */
public final class ApiGateway {

    private static final Logger LOG = LoggerFactory.getLogger(ApiGateway.class);

    /**
     * Default for how long any API call, local or remote, waits for an answer.
     */
    private static final long TIMEOUT_SECONDS = 180;

    /** A registered module: where its requests go. */
    private static final class Module {
        /**
         * A module has either a connector or a remote session, never both.
         */
        final String prefix;
        final LocalConnector connector; // an in-process local service, or
        final Session remote;           // an agent on another machine
        final Set<String> handlers;
        final List<long[]> agents;      // {agent id, company id} pairs
        final String product;           // the catalogue key this module IS, if one
        final String version;           // the build it is running

        Module(String prefix, LocalConnector connector) {
            this.product = "";
            this.version = "";
            this.prefix = prefix;
            this.connector = connector;
            this.remote = null;
            this.handlers = Collections.emptySet();
            this.agents = Collections.emptyList();
        }

        Module(String prefix, Session remote, Collection<String> handlers,
                List<long[]> agents) {
            this(prefix, remote, handlers, agents, "", "");
        }

        Module(String prefix, Session remote, Collection<String> handlers,
                List<long[]> agents, String product, String version) {
            // Anything outside the expected grammar is dropped to "".
            this.product = clean(product, "[a-z0-9_-]{1,40}", true);
            this.version = clean(version, "[0-9A-Za-z.+-]{1,40}", false);
            this.prefix = prefix;
            this.connector = null;
            this.remote = remote;
            // Copies, so later changes to the caller's collections do not reach the module;
            // duplicate handlers collapse and their order is kept.
            this.handlers = Collections.unmodifiableSet(new LinkedHashSet<>(handlers));
            this.agents = Collections.unmodifiableList(new ArrayList<>(agents));
        }
    }

    /**
     * Copy-on-write, so find and products iterate a snapshot while another thread registers, and
     * modules can be removed during iteration.
     */
    private static final List<Module> MODULES = new CopyOnWriteArrayList<>();

    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    public static void addChangeListener(Runnable listener) {
        LISTENERS.add(listener);
    }

    /** Something appeared or went away. Tell whoever shows it. */
    private static void changed() {
        for (Runnable l : LISTENERS) {
            try {
                // A failing listener is logged and the rest still run; only RuntimeException is
                // caught.
                l.run();
            } catch (RuntimeException e) {
                LOG.warn("A module change listener failed: {}", e.getMessage());
            }
        }
    }

    /**
     * Remote calls waiting for a reply, by the id the call carries.
     */
    private static final Map<String, Pending> PENDING = new ConcurrentHashMap<>();

    /**
     * Call ids start at 1 and are never reused while this JVM runs.
     */
    private static final AtomicLong CALL_IDS = new AtomicLong();

    private static final class Pending {
        final Session session;
        final CompletableFuture<Response> future = new CompletableFuture<>();

        Pending(Session session) {
            this.session = session;
        }
    }

    private ApiGateway() {
    }

    /** How long a call waits for a reply, overridable by system property. */
    public static long timeoutSeconds() {
        // A missing or non-numeric property falls back to 180 seconds.
        return Long.getLong("rensavik.api.timeout.seconds", TIMEOUT_SECONDS);
    }

    /**
     * A module that other code can act on.
     *
     * @param prefix   the path it answers for
     * @param handlers the websocket actions its agent can run
     * @param agents   the {agent id, company id} pairs it is running for
     */
    public static final class Product {
        public final String prefix;
        public final Set<String> handlers;
        public final List<long[]> agents;

        public Product(String prefix, Collection<String> handlers, List<long[]> agents) {
            this.prefix = prefix;
            this.handlers = Collections.unmodifiableSet(new LinkedHashSet<>(handlers));
            this.agents = Collections.unmodifiableList(new ArrayList<>(agents));
        }
    }

    /**
     * The remote modules with an open socket that handle at least one action.
     */
    public static List<Product> products() {
        List<Product> out = new ArrayList<>();
        for (Module m : MODULES) {
            // Local connectors, modules registered with no handlers, and closed sockets are left
            // out.
            if (m.handlers.isEmpty() || m.remote == null || !m.remote.isOpen()) {
                continue;
            }
            out.add(new Product(m.prefix, m.handlers, m.agents));
        }
        return out;
    }

    /**
     * Register a remote module that handles no actions.
     */
    public static void registerRemote(String pathPrefix, Session agent) {
        registerRemote(pathPrefix, agent, Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Register a remote service over its agent socket.
     *
     * @param handlers the websocket actions the agent handles
     * @param agents   the {agent id, company id} pairs this module is running for
     */
    public static void registerRemote(String pathPrefix, Session agent,
            Collection<String> handlers, List<long[]> agents) {
        registerRemote(pathPrefix, agent, handlers, agents, "", "");
    }

    /**
     * Register a remote service, recording its product and version as well
     * as what it does. Replaces any module already registered for the prefix.
     */
    public static void registerRemote(String pathPrefix, Session agent,
            Collection<String> handlers, List<long[]> agents,
            String product, String version) {
        String prefix = normalise(pathPrefix);
        // A null, blank or "/" prefix normalises to "" and is refused.
        if (prefix.isEmpty()) {
            throw new IllegalArgumentException("An API prefix is required");
        }
        Module fresh = new Module(prefix, agent, handlers, agents, product, version);
        Module old = null;
        // The old module is found before removal so it can be compared for logging.
        for (Module m : MODULES) {
            if (m.prefix.equals(prefix)) {
                old = m;
            }
        }
        // Any module on the same prefix, local or remote, is replaced; the new one goes to the end
        // of the list.
        MODULES.removeIf(m -> m.prefix.equals(prefix));
        MODULES.add(fresh);
        // A registration invalidates every earlier "not found": if this is the
        // prefix that serves them, the next request must not repeat the complaint.
        MISSES.clear();
        // The same socket registering the same handlers and agents again is
        // not logged again.
        boolean same = old != null
                && old.remote != null
                && old.remote.getId().equals(agent.getId())
                && old.handlers.equals(fresh.handlers)
                && sameAgents(old.agents, fresh.agents);
        if (!same) {
            LOG.info("Remote API module registered for [{}] by socket [{}] from {} (handlers {}, agents {})",
                    prefix, agent.getId(), Peers.of(agent), fresh.handlers, agentIds(fresh.agents));
        }
        // Listeners run on every registration, even one that repeats the last exactly.
        changed();
    }

    private static boolean sameAgents(List<long[]> a, List<long[]> b) {
        return agentIds(a).equals(agentIds(b));
    }

    private static List<Long> agentIds(List<long[]> agents) {
        List<Long> ids = new ArrayList<>();
        for (long[] a : agents) {
            // Only the first element of each pair, the agent id (aid), is collected, so lists that
            // differ only in company ids (oid) compare as equal.
            ids.add(a[0]);
        }
        return ids;
    }

    /**
     * A socket closed: drop the modules it registered and fail, at once, the
     * calls still waiting on it instead of letting them wait out the timeout.
     */
    public static void unregisterSession(Session agent) {
        List<String> dropped = new ArrayList<>();
        for (Module m : MODULES) {
            // Sessions are matched by id, not by object identity.
            if (m.remote != null && m.remote.getId().equals(agent.getId())) {
                // Removing inside the loop is allowed because the iterator works on a snapshot.
                MODULES.remove(m);
                dropped.add(m.prefix);
            }
        }
        if (!dropped.isEmpty()) {
            changed();
        }

        int failed = 0;
        for (Map.Entry<String, Pending> e : PENDING.entrySet()) {
            if (e.getValue().session.getId().equals(agent.getId())) {
                // The caller waiting in callRemote throws at once with this exception as the
                // cause.
                e.getValue().future.completeExceptionally(
                        new IllegalStateException(
                                "The local service disconnected before it answered"));
                // Removing during iteration is allowed for ConcurrentHashMap entry sets.
                PENDING.remove(e.getKey());
                failed++;
            }
        }
        if (!dropped.isEmpty() || failed > 0) {
            LOG.info("Socket [{}] closed: remote API modules {} dropped, {} call(s) still waiting were failed",
                    agent.getId(), dropped, failed);
        }
    }

    /**
     * A service answered a {@code api.call}.
     *
     * Accepted only from the session the call went to - a reply cannot be
     * honoured from anyone else simply by knowing an id.
     */
    public static void reply(Session from, JSONObject p) throws Exception {
        String id = p.optString("id", "");
        Pending pending = PENDING.get(id);
        // The sending session must match the one the call went to; an unknown id and a foreign
        // session are both ignored the same way.
        if (pending == null || !pending.session.getId().equals(from.getId())) {
            LOG.warn("api.reply [{}] ignored: no call is waiting for it (status {})",
                    id, p.optInt("status", 200));
            return;
        }
        // Removed before completing, so a second reply with the same id is ignored.
        PENDING.remove(id);

        Response r = new Response();
        // A reply without a status counts as 200.
        r.status = p.optInt("status", 200);
        JSONObject h = p.optJSONObject("headers");
        if (h != null) {
            for (Iterator<?> it = h.keys(); it.hasNext();) {
                String k = String.valueOf(it.next());
                // Names are lower-cased so lookups such as contentType() work whatever case the
                // service used.
                r.headers.put(k.toLowerCase(Locale.ENGLISH), h.optString(k, ""));
            }
        }
        // bodyBase64 wins when both are present; with neither the body stays empty.
        if (p.has("bodyBase64")) {
            r.body = Base64.getDecoder().decode(p.getString("bodyBase64"));
        } else if (p.has("body")) {
            r.body = p.getString("body").getBytes(StandardCharsets.UTF_8);
        }
        pending.future.complete(r);
    }

    /** Forward a call to an agent over its socket, and wait for the reply. */
    private static Response callRemote(Module module, String m, String path,
            String contentType, byte[] payload,
            Map<String, String> headers) throws Exception {
        if (module.remote == null || !module.remote.isOpen()) {
            // A module found closed at call time is dropped straight away.
            MODULES.remove(module);
            LOG.warn("Remote API module [{}] dropped: its socket is closed", module.prefix);
            throw new IllegalStateException(
                    "The local service for " + module.prefix + " is not connected");
        }

        String id = Long.toString(CALL_IDS.incrementAndGet());
        JSONObject call = new JSONObject();
        call.put("action", "api.call");
        JSONObject p = new JSONObject();
        p.put("id", id);
        p.put("method", m);
        p.put("path", path);
        JSONObject headerMap = new JSONObject();
        // A content type containing CR or LF is left out.
        if (contentType != null && !contentType.isEmpty()
                && !contentType.contains("\r") && !contentType.contains("\n")) {
            headerMap.put("Content-Type", contentType);
        }
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                // Headers failing safeHeader are dropped silently, so a Content-Type in the map
                // never overrides contentType.
                if (safeHeader(e.getKey(), e.getValue())) {
                    headerMap.put(e.getKey(), e.getValue());
                }
            }
        }
        p.put("headers", headerMap);
        // An empty payload sends no body field at all.
        if (payload.length > 0) {
            p.put("bodyBase64", Base64.getEncoder().encodeToString(payload));
        }
        call.put("params", p);

        // The query string is kept out of the logs, e.g. "/api/x/list?page=2" is logged as
        // "/api/x/list".
        String shown = path.split("\\?")[0];
        Pending pending = new Pending(module.remote);
        // Registered before sending, so a reply that arrives at once still finds its call.
        PENDING.put(id, pending);
        long started = System.nanoTime();
        try {
            // Sends on one session are serialised, since a basic remote may not be used by two
            // threads at once.
            synchronized (module.remote) {
                module.remote.getBasicRemote().sendText(call.toString());
            }
            LOG.info("api.call [{}] sent to [{}]: {} {}", id, module.prefix, m, shown);
            Response r = pending.future.get(timeoutSeconds(), TimeUnit.SECONDS);
            LOG.info("api.reply [{}] from [{}]: {} -> {} in {} ms",
                    id, module.prefix, shown, r.status,
                    (System.nanoTime() - started) / 1_000_000L);
            return r;
        } catch (TimeoutException e) {
            LOG.warn("api.call [{}] to [{}]: {} got no reply within {} s",
                    id, module.prefix, shown, timeoutSeconds());
            throw new IllegalStateException("The local service did not respond in time");
        } catch (ExecutionException e) {
            // Errors that are not Exceptions are rethrown still wrapped in the ExecutionException.
            Throwable c = e.getCause() == null ? e : e.getCause();
            LOG.warn("api.call [{}] to [{}]: {} failed after {} ms: {}",
                    id, module.prefix, shown,
                    (System.nanoTime() - started) / 1_000_000L, c.getMessage());
            throw c instanceof Exception ? (Exception) c : e;
        } finally {
            // Always removed, on success, timeout or failure, so a late reply is ignored by
            // reply().
            PENDING.remove(id);
        }
    }

    /** Last time a prefix was reported missing, so a retrying page logs once. */
    private static final Map<String, Long> MISSES = new ConcurrentHashMap<>();

    /**
     * One minute between repeated "not found" warnings for the same prefix.
     */
    private static final long MISS_LOG_GAP_MS = 60_000;

    /** Register a module served by a local connector in this JVM. */
    public static void register(String pathPrefix, LocalConnector connector) {
        String prefix = normalise(pathPrefix);
        // Unlike registerRemote, an empty prefix is accepted here; find then matches it for every
        // path, as the shortest match.
        MODULES.removeIf(m -> m.prefix.equals(prefix));
        MODULES.add(new Module(prefix, connector));
        LOG.info("Local API module registered for [{}]", prefix);
    }

    /** {product, version, prefix} of each connected remote module that names a product. */
    public static List<String[]> productVersions() {
        List<String[]> out = new ArrayList<>();
        for (Module m : MODULES) {
            if (m.remote == null || !m.remote.isOpen() || m.product.isEmpty()) {
                continue;
            }
            out.add(new String[]{m.product, m.version, m.prefix});
        }
        return out;
    }

    public static List<String> modules() {
        List<String> out = new ArrayList<>();
        for (Module m : MODULES) {
            out.add(m.prefix);
        }
        return out;
    }

    /**
     * Forward an API request to the module registered for it, and return its reply.
     *
     * @param method      GET or POST
     * @param path        the request target, eg "/api/diarybee/departments"
     * @param contentType the incoming Content-Type, forwarded as is
     * @param body        the request body (may be empty)
     * @throws IllegalStateException if no service serves the path
     */
    public static Response call(String method, String path, String contentType, byte[] body)
            throws Exception {
        return call(method, path, contentType, body, null);
    }

    /**
     * Refuses header names and values that could break the hand-written
     * request, and the headers this class sets itself.
     */
    static boolean safeHeader(String k, String v) {
        // Names are limited to letters, digits and hyphens; values may not contain CR or LF.
        return k != null && v != null && k.matches("[A-Za-z0-9-]+")
                && !k.equalsIgnoreCase("host")
                && !k.equalsIgnoreCase("content-length")
                && !k.equalsIgnoreCase("connection")
                && !k.equalsIgnoreCase("content-type")
                && !v.contains("\r") && !v.contains("\n");
    }

    public static Response call(String method, String path, String contentType, byte[] body,
            Map<String, String> headers) throws Exception {
        // The path is written straight into the request line, so it must start with "/" and hold
        // no CR, LF or space.
        if (path == null || !path.startsWith("/") || path.contains("\r") || path.contains("\n")
                || path.contains(" ")) {
            throw new IllegalArgumentException("Invalid API path");
        }
        // A null method means GET; " post " becomes "POST".
        String m = method == null ? "GET" : method.trim().toUpperCase(Locale.ENGLISH);
        if (!m.equals("GET") && !m.equals("POST")) {
            throw new IllegalArgumentException("Only GET and POST are supported");
        }

        Module module = find(path);
        if (module == null) {
            String shown = path.split("\\?")[0];
            // Log a missing prefix at most once a minute, since pages retry.
            String[] parts = shown.split("/");
            // "/api/diarybee/departments" gives "/api/diarybee"; a path with fewer segments, like
            // "/api", is used whole.
            String prefix = parts.length > 2 ? "/" + parts[1] + "/" + parts[2] : shown;
            Long last = MISSES.get(prefix);
            long now = System.currentTimeMillis();
            // Throttled per prefix, and reset for all prefixes by any remote registration.
            if (last == null || now - last > MISS_LOG_GAP_MS) {
                MISSES.put(prefix, now);
                LOG.warn("No API module is registered for [{}] (path {}); registered: {}",
                        prefix, shown, modules());
            }
            throw new IllegalStateException("No local service answers " + shown);
        }

        byte[] payload = body == null ? new byte[0] : body;

        if (module.remote != null) {
            return callRemote(module, m, path, contentType, payload, headers);
        }

        StringBuilder head = new StringBuilder();
        head.append(m).append(' ').append(path).append(" HTTP/1.1\r\n");
        // The host is fixed to loopback whatever the caller sent.
        head.append("Host: 127.0.0.1\r\n");
        // Tells the connector to end the exchange after this one response.
        head.append("Connection: close\r\n");
        if (contentType != null && !contentType.isEmpty()
                && !contentType.contains("\r") && !contentType.contains("\n")) {
            head.append("Content-Type: ").append(contentType).append("\r\n");
        }
        // Caller headers that pass safeHeader are forwarded.
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (safeHeader(e.getKey(), e.getValue())) {
                    head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
                }
            }
        }
        // POST always carries Content-Length, even 0; GET only when it has a body.
        if (m.equals("POST") || payload.length > 0) {
            head.append("Content-Length: ").append(payload.length).append("\r\n");
        }
        head.append("\r\n");

        // Each header character becomes one byte; characters outside ISO-8859-1 become '?'.
        byte[] headBytes = head.toString().getBytes(StandardCharsets.ISO_8859_1);
        ByteBuffer raw = ByteBuffer.allocate(headBytes.length + payload.length);
        raw.put(headBytes).put(payload).flip();

        ByteBuffer out = module.connector.getResponse(raw, timeoutSeconds(), TimeUnit.SECONDS);
        // Null means no response arrived within the timeout.
        if (out == null) {
            throw new IllegalStateException("The local service did not respond in time");
        }
        byte[] bytes = new byte[out.remaining()];
        out.get(bytes);
        return parse(bytes);
    }

    /** The module that owns the path with the longest matching prefix. */
    private static Module find(String path) {
        Module best = null;
        for (Module m : MODULES) {
            // Matches on a segment boundary: "/api/x" serves "/api/x", "/api/x/y" and "/api/x?q=1"
            // but not "/api/xy".
            if (path.equals(m.prefix) || path.startsWith(m.prefix + "/") || path.startsWith(m.prefix + "?")) {
                // On equal length the earlier module is kept.
                if (best == null || m.prefix.length() > best.prefix.length()) {
                    best = m;
                }
            }
        }
        return best;
    }

    private static String normalise(String prefix) {
        String p = prefix == null ? "" : prefix.trim();
        // " api/diarybee/ " becomes "/api/diarybee", and "/" becomes "".
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p.startsWith("/") || p.isEmpty() ? p : "/" + p;
    }

    /**
     * The trimmed (and optionally lower-cased) value if it matches the
     * pattern, otherwise "".
     */
    static String clean(String value, String pattern, boolean lowercase) {
        String v = value == null ? "" : value.trim();
        if (lowercase) {
            v = v.toLowerCase(Locale.ENGLISH);
        }
        // The whole string must match, so "diary bee" becomes "".
        return (v.matches(pattern)) ? v : "";
    }

    static Response parse(byte[] bytes) {
        // The head ends at the first blank line, CR LF CR LF.
        int split = indexOf(bytes, new byte[] {13, 10, 13, 10}, 0);
        if (split < 0) {
            throw new IllegalStateException("The local service sent an incomplete response");
        }
        String[] lines = new String(bytes, 0, split, StandardCharsets.ISO_8859_1).split("\r\n");
        // "HTTP/1.1 200 OK" gives 200; the limit of 3 keeps a reason phrase with spaces in one
        // piece, and a status line with no code throws.
        String[] status = lines[0].split(" ", 3);
        Response r = new Response();
        r.status = Integer.parseInt(status[1]);
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            // Lines with no colon, or starting with one, are skipped; a repeated header keeps its
            // last value.
            if (c > 0) {
                r.headers.put(lines[i].substring(0, c).trim().toLowerCase(Locale.ENGLISH),
                        lines[i].substring(c + 1).trim());
            }
        }
        int start = split + 4;
        if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
            r.body = dechunk(bytes, start);
        } else {
            int len = bytes.length - start;
            String cl = r.headers.get("content-length");
            if (cl != null) {
                // The body is cut to Content-Length when more arrived, but never padded when less
                // did.
                len = Math.min(len, Integer.parseInt(cl));
            }
            // A negative Content-Length gives an empty body.
            r.body = new byte[Math.max(len, 0)];
            System.arraycopy(bytes, start, r.body, 0, r.body.length);
        }
        return r;
    }

    private static byte[] dechunk(byte[] bytes, int pos) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (pos < bytes.length) {
            int eol = indexOf(bytes, new byte[] {13, 10}, pos);
            if (eol < 0) {
                break;
            }
            String sizeLine = new String(bytes, pos, eol - pos, StandardCharsets.ISO_8859_1);
            int semi = sizeLine.indexOf(';');
            // Sizes are hex, e.g. "1a" is 26 bytes; anything after ';' is ignored.
            int size = Integer.parseInt((semi >= 0 ? sizeLine.substring(0, semi) : sizeLine).trim(), 16);
            pos = eol + 2;
            // A zero-size chunk ends the body; trailers after it are ignored.
            if (size == 0) {
                break;
            }
            // A truncated last chunk keeps only the bytes that arrived.
            out.write(bytes, pos, Math.min(size, bytes.length - pos));
            // Skips the chunk data and the CR LF that follows it.
            pos += size + 2;
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A parsed reply from a local or remote service. */
    public static final class Response {
        public int status;
        public final Map<String, String> headers = new LinkedHashMap<>();
        /**
         * Empty rather than null when a reply has no body.
         */
        public byte[] body = new byte[0];

        public String contentType() {
            String ct = headers.get("content-type");
            return ct == null ? "" : ct;
        }
    }

}
