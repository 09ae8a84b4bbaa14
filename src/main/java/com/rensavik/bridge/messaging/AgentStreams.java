package com.rensavik.bridge.messaging;

import com.rensavik.bridge.BridgeBusiness;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The three agent streams the desktop feeds: stats, log and interaction.
 * Routing keys carry the whole scope:
 *
 * <pre>
 *   tallyplug.stats.{oid}.{aid}
 *   tallyplug.{oid}.{aid}
 *   tallyplug.interaction.{oid}.{aid}
 * </pre>
 *
 * The desktop knows its own scope (oid and aid of the active business), so it
 * appends them here and nowhere else — callers of {@link #publish(String, String)}
 * stay scope-free.
 */
public final class AgentStreams {

    public static final String STATS = "stats";
    public static final String LOG = "log";
    public static final String INTERACTION = "interaction";

    /** Body marker: this is only a liveness signal, not log content. */
    public static final String HEARTBEAT_MARKER = "__LOG_HEARTBEAT__";

    private static final Logger LOGGER = LoggerFactory.getLogger(AgentStreams.class);

    private AgentStreams() {
    }

    /**
     * The routing key for a stream under the active business, or {@code null}
     * when there is no complete scope or the stream is unknown — a missing scope
     * drops the message instead of routing it to a key nothing binds.
     */
    public static String routingKey(String stream, long oid, long aid) {
        // Zero or negative ids mean no paired business. A null key makes publish drop the message.
        // Example: LOG with oid 7 and aid 3 gives "tallyplug.7.3".
        if (stream == null || oid <= 0 || aid <= 0) return null;
        switch (stream) {
            case STATS: return "tallyplug.stats." + oid + "." + aid;
            // The log stream has no segment of its own, so its key is the bare prefix plus scope.
            case LOG: return "tallyplug." + oid + "." + aid;
            case INTERACTION: return "tallyplug.interaction." + oid + "." + aid;
            default: return null;
        }
    }

    /**
     * Compares against the constants, so a null stream is simply not known.
     */
    public static boolean known(String stream) {
        return STATS.equals(stream) || LOG.equals(stream) || INTERACTION.equals(stream);
    }

    /** Publish one stream message on the topic exchange under the given scope. */
    public static StreamPublisher.Result publish(StreamPublisher publisher, String stream,
                                                 long oid, long aid, String body) {
        String key = routingKey(stream, oid, aid);
        if (key == null) {
            LOGGER.debug("Stream [{}] dropped: no active business", stream);
            return new StreamPublisher.Result(false, "no active business");
        }
        // The broker's predeclared topic exchange; no message properties are set.
        return publisher.publish(StreamPublisher.DEFAULT_EXCHANGE, key, body, null);
    }

    /** Publish on the shared publisher, taking the scope from the bridge pairing. */
    public static StreamPublisher.Result publish(String stream, String body) {
        return publish(StreamPublisher.get(), stream, BridgeBusiness.oid(), BridgeBusiness.aid(), body);
    }

    /**
     * Liveness beat for the log stream: the desktop confirms its connection
     * without sending a line of log content.
     */
    public static void logHeartbeat() {
        // The result is ignored. Without an active business the beat is dropped with only a debug
        // line.
        publish(LOG, HEARTBEAT_MARKER);
    }
}
