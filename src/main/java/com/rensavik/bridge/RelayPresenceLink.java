package com.rensavik.bridge;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bridge's end of one relay pairing.
 *
 * <p>A link to the relay is open only while a licence key is held; it is opened when a key
 * appears, replaced when the key changes and closed when the key goes away. Failures to
 * reach the relay are logged and reported through {@link #status()}, never thrown.
 */
public final class RelayPresenceLink {

    private static final Logger LOG = LoggerFactory.getLogger(RelayPresenceLink.class);

    /** The default relay, used when {@code relay.url} is not set at all. */
    public static final String DEFAULT_URL = "wss://relay.vendor.example/interchange";

    /** A connection to the relay. */
    public interface Link {

        void start();

        void close();

        boolean connected();

        /** Ended for good. */
        boolean stopped();
    }

    /** What the pacing needs to know from whatever opened the link. */
    public interface Events {

        void connected();

        void disconnected(String reason);

        /** The relay refused it for good. */
        void denied(String reason);
    }

    public interface Factory {

        Link open(String url, String app, Supplier<String> key, Events events)
                throws Exception;
    }

    private final String url;
    private final Supplier<String> keys;
    private final Factory factory;
    private final String fallbackApp;
    private final Set<String> skip;
    private final Map<String, String> aliases;

    private Link link;
    private String linkedKey = "";
    private String app = "";
    private volatile boolean up;

    /** The first refusal is worth one line in the log; the repeats are the same fact. */
    private volatile boolean downLogged;
    /** Bumped whenever the state changes. */
    private volatile int changes;
    /** Set by close(); a poll tick that was already under way then opens nothing. */
    private boolean closed;

    public RelayPresenceLink(String url, Supplier<String> keys, Factory factory,
            String fallbackApp, String skip, String aliases) {
        // A null url becomes empty, which leaves the link disabled.
        this.url = url == null ? "" : url.trim();
        this.keys = keys;
        this.factory = factory;
        this.fallbackApp = fallbackApp == null ? "" : fallbackApp;
        // An empty skip list leaves just "" in the set, which appId rejects anyway.
        this.skip = new HashSet<>(Arrays.asList(lower(skip).split("\\s*,\\s*")));
        this.aliases = parseAliases(aliases);
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    private static Map<String, String> parseAliases(String text) {
        Map<String, String> out = new HashMap<>();
        for (String pair : lower(text).split("\\s*,\\s*")) {
            int eq = pair.indexOf('=');
            // Both sides must be non-empty: "a=b" is kept, while "=b" and "a=" are ignored.
            if (eq > 0 && eq < pair.length() - 1) {
                out.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return out;
    }

    public boolean enabled() {
        // The value "off" in any case disables the link as surely as an empty url.
        return !url.isEmpty() && !"off".equalsIgnoreCase(url);
    }

    /** The relay app named by the key's app_name claim, falling back to this build's app. */
    public String appId(String key) {
        String name = "";
        String[] parts = key == null ? new String[0] : key.trim().split("\\.");
        // Only a three-part dotted key has its middle part read as base64url JSON claims. Keys of
        // any other shape go straight to the fallback app.
        if (parts.length == 3) {
            try {
                JSONObject claims = new JSONObject(new String(
                    Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                name = lower(claims.optString("app_name", ""));
            } catch (Exception ex) {
                // Unreadable claims reject the key outright, without using the fallback app.
                return "";
            }
        }
        if (name.isEmpty()) {
            name = lower(fallbackApp);
        }
        // A build may be known by one app at the relay and another in its licences.
        String mapped = aliases.get(name);
        if (mapped != null) {
            name = mapped;
        }
        // Only well-formed app names that are not on the skip list.
        if (!name.matches("[a-z][a-z0-9]{0,31}") || skip.contains(name)) {
            return "";
        }
        return name;
    }

    /** One pacing tick: open the link when a key appears, close it when the key goes away. */
    public synchronized void poll() {
        if (!enabled() || closed) {
            return;
        }
        String key = keys.get();
        key = key == null ? "" : key.trim();
        // An unchanged key leaves the current link alone, whatever its state.
        if (key.equals(linkedKey)) {
            return;
        }
        closeLink();
        // Recorded even when no link opens below, so a refused or failing key is not retried every
        // tick, only once it changes.
        linkedKey = key;
        if (key.isEmpty()) {
            LOG.info("Relay presence link closed: the licence key was removed");
            return;
        }
        String id = appId(key);
        if (id.isEmpty()) {
            LOG.info("Relay presence link not opened: the licence key names no app the relay can pair");
            return;
        }
        app = id;
        // The link keeps supplying the key it was opened with, even after the held key changes.
        final String held = key;
        try {
            link = factory.open(url, id, () -> held, new Events() {
                @Override public void connected() { setUp(true, "connected"); }
                // These callbacks do not take this object's lock; up and downLogged are volatile
                // for that reason.
                @Override public void disconnected(String reason) { setUp(false, reason); }
                @Override public void denied(String reason) {
                    LOG.warn("Relay presence link refused for app {}: {}", id, reason);
                }
            });
            link.start();
        } catch (Exception ex) {
            // A failed open stays closed until the key changes.
            link = null;
            LOG.warn("Relay presence link could not be opened for app {}: {}",
                id, ex.getMessage());
        }
    }

    /** Records a change of the connection state and logs it once per transition. */
    private void setUp(boolean now, String reason) {
        // A repeat of the same state is ignored, but the first "down" before any log still gets
        // through. Down, down, down logs only once.
        if (now == up && (now || downLogged)) {
            return;
        }
        boolean was = up;
        up = now;
        changes++;
        if (now) {
            downLogged = false;
            LOG.info("Relay presence link connected (app {})", app);
        } else if (was) {
            LOG.info("Relay presence link disconnected: {}", reason);
        } else if (!downLogged) {
            downLogged = true;
            LOG.info("Relay presence link not reachable ({}), trying again with growing pauses", reason);
        }
    }

    private void closeLink() {
        Link old = link;
        link = null;
        // Resetting downLogged means the next link reports its first failure again.
        up = false;
        downLogged = false;
        if (old != null) {
            try {
                old.close();
            } catch (Exception ex) {
                LOG.debug("Relay presence link close failed", ex);
            }
        }
    }

    public synchronized void close() {
        closeLink();
        linkedKey = "";
        closed = true;
    }

    public int changes() {
        return changes;
    }

    /**
     * {@code "off"} without a live link, otherwise {@code "connected"} or
     * {@code "connecting"}.
     */
    public synchronized String status() {
        // A link that ended for good reports "off", not "connecting".
        if (!enabled() || link == null || link.stopped()) {
            return "off";
        }
        // Both the welcome flag and the client's own state must agree before reporting
        // "connected".
        return up && link.connected() ? "connected" : "connecting";
    }

    // Process-wide: one shared link and its poll timer for the whole bridge.
    private static RelayPresenceLink shared;
    private static ScheduledExecutorService timer;

    /** Start once: polls for a key and maintains the relay link behind it. */
    public static synchronized void startShared() {
        if (shared != null) {
            return;
        }
        RelayPresenceLink l = new RelayPresenceLink(
                BridgeConfig.prop("relay.url", DEFAULT_URL),
                LicenceSocket::heldKey, RelayHubLink::new,
                BridgeConfig.prop("app.code", ""),
                BridgeConfig.prop("relay.app.skip", "sense,bhairava"),
                BridgeConfig.prop("relay.app.aliases", "tallyprime=tallyplug"));
        // Nothing is stored when disabled, so a later call builds the link again from the config.
        if (!l.enabled()) {
            LOG.info("Relay presence link is off (relay.url)");
            return;
        }
        shared = l;
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "bridge-relay-presence");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleWithFixedDelay(() -> {
            try {
                l.poll();
            } catch (Throwable ex) {
                // A failed tick is logged; the next tick tries again.
                LOG.warn("Relay presence check failed: {}", ex.getMessage());
            }
        }, 2, Math.max(1, BridgeConfig.intProp("relay.poll.seconds", 2)), TimeUnit.SECONDS);
        LOG.info("Relay presence link armed for {} (opens when a page hands over a licence key)", l.url);
    }

    public static synchronized void stopShared() {
        if (timer != null) {
            // The timer is stopped first so no later tick runs; a tick already under way finds the
            // link closed and opens nothing.
            timer.shutdownNow();
            timer = null;
        }
        if (shared != null) {
            shared.close();
            shared = null;
        }
    }

    /** For the page: off when not armed; otherwise the shared link's status. */
    public static synchronized String statusText() {
        return shared == null ? "off" : shared.status();
    }
}
