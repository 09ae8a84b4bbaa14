package com.rensavik.bridge.messaging;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes stream messages to the broker over a lazily opened channel.
 *
 * <p>The channel is opened on the first message that reaches the worker, using the shared
 * {@link MessagingConnectionFactory} and declaring nothing. A failed open OR a failed publish drops
 * the message in flight, logs one line, and arms a reconnect cooldown; messages inside the cooldown
 * are dropped, and the next one after it retries.
 *
 * <p>Publishing runs on a worker thread: accepted messages wait in a bounded queue of 200 entries,
 * and at most 200 messages are accepted per second. Overflow is dropped, never blocked.
 *
 * <p>The broker connection is abstracted behind {@link Sink} / {@link SinkFactory}; {@link #get()}
 * wires the factory to the shared {@link MessagingConnectionFactory} channel.
 */
public final class StreamPublisher {

    /** One open channel to the broker. */
    public interface Sink {
        /** Publish one message; throws when the broker rejects it or the channel has died. */
        void publish(String exchange, String routingKey, byte[] body,
                     Map<String, Object> headers) throws Exception;

        /** Close the channel; never throws. */
        void close();
    }

    /** Opens a {@link Sink}. */
    public interface SinkFactory {
        /** Open a channel; throws when the open fails. */
        Sink open() throws Exception;
    }

    /** Outcome of {@link #publish}: {@code queued=true}, or the drop {@code reason}. */
    public static final class Result {
        public final boolean queued;
        public final String reason;

        Result(boolean queued, String reason) {
            this.queued = queued;
            this.reason = reason;
        }

        /** "queued" or "dropped". */
        public String status() {
            return queued ? "queued" : "dropped";
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(StreamPublisher.class);

    public static final int MAX_BODY_BYTES = 262144;
    public static final int MAX_PER_SECOND = 200;
    public static final int QUEUE_SIZE = 200;
    public static final long RECONNECT_COOLDOWN_MS = 30_000;
    public static final String DEFAULT_EXCHANGE = "amq.topic";

    private static final class Item {
        final String exchange, routingKey;
        final byte[] body;
        final Map<String, Object> headers;

        Item(String exchange, String routingKey, byte[] body, Map<String, Object> headers) {
            this.exchange = exchange;
            this.routingKey = routingKey;
            this.body = body;
            this.headers = headers;
        }
    }

    private static StreamPublisher shared;

    private final SinkFactory factory;
    private final LongSupplier clock;
    private final long cooldownMs;
    private final BlockingQueue<Item> queue = new ArrayBlockingQueue<>(QUEUE_SIZE);
    private final Object lock = new Object();

    // every field below is guarded by lock
    private Thread worker;
    private Sink sink;
    /**
     * nextAttempt starts at 0, so the first message tries to open a channel right away.
     */
    private long nextAttempt;
    private boolean online;
    private boolean offlineLogged;
    private long windowStart;
    private int windowCount;
    /**
     * inFlight counts messages that have been accepted but not yet published or dropped by the
     * worker.
     */
    private int inFlight;
    private boolean closed;

    public StreamPublisher(SinkFactory factory, LongSupplier clock, long cooldownMs) {
        this.factory = factory;
        this.clock = clock;
        this.cooldownMs = cooldownMs;
    }

    /** The production singleton: the broker factory on the shared messaging connection. */
    public static synchronized StreamPublisher get() {
        if (shared == null) {
            shared = new StreamPublisher(StreamPublisher::openBroker,
                    System::currentTimeMillis, RECONNECT_COOLDOWN_MS);
        }
        return shared;
    }

    /**
     * Open a channel on the shared messaging connection. Declares no exchanges or queues.
     */
    private static Sink openBroker() throws Exception {
        if (!MessagingSupport.available()) {
            throw new IllegalStateException("the broker client is not packaged");
        }
        final Channel ch = MessagingConnectionFactory.get().newChannel();
        return new Sink() {
            @Override
            public void publish(String exchange, String routingKey, byte[] body,
                                Map<String, Object> headers) throws Exception {
                if (!ch.isOpen()) {
                    throw new IllegalStateException("channel closed");
                }
                // With no headers, the message is published with no properties.
                AMQP.BasicProperties props = headers == null || headers.isEmpty()
                        ? null
                        : new AMQP.BasicProperties.Builder().headers(headers).build();
                ch.basicPublish(exchange, routingKey, props, body);
            }

            @Override
            public void close() {
                try {
                    if (ch.isOpen()) {
                        ch.close();
                    }
                } catch (Exception ignored) {
                    // best effort
                }
            }
        };
    }

    /** Whether the broker connection is currently up. */
    public boolean isOnline() {
        synchronized (lock) {
            return online;
        }
    }

    /**
     * Accept one stream message for async publishing. Order of operations, each failing drops the
     * message:
     *
     * <ol>
     *   <li>routing key null / empty / longer than 255 / containing a line break →
     *       {@code invalid routing key}</li>
     *   <li>exchange null / empty defaults to {@value #DEFAULT_EXCHANGE}; longer than 255 or
     *       containing a line break → {@code invalid exchange}</li>
     *   <li>UTF-8 body longer than 256 KiB → {@code body over 262144 bytes}</li>
     *   <li>publisher closed → {@code closed}</li>
     *   <li>no open channel and inside the reconnect cooldown → {@code broker offline}</li>
     *   <li>a new one-second window resets the 200/s count; 200 accepted in the current window →
     *       {@code rate limit}</li>
     *   <li>bounded queue full → {@code queue full}</li>
     * </ol>
     */
    public Result publish(String exchange, String routingKey, String body,
                          Map<String, String> headers) {
        if (routingKey == null || routingKey.isEmpty() || routingKey.length() > 255
                || routingKey.indexOf('\n') >= 0 || routingKey.indexOf('\r') >= 0) {
            return drop("invalid routing key");
        }
        String ex = (exchange == null || exchange.isEmpty()) ? DEFAULT_EXCHANGE : exchange;
        if (ex.length() > 255 || ex.indexOf('\n') >= 0 || ex.indexOf('\r') >= 0) {
            return drop("invalid exchange");
        }
        byte[] bytes;
        if (body == null) {
            // A null body is sent as an empty payload, not dropped.
            bytes = new byte[0];
        } else {
            // A UTF-8 encoding never has fewer bytes than the string has chars, so an over-long
            // string is rejected before being encoded. For example, 300,000 ASCII chars are
            // rejected here. 100,000 three-byte chars pass this check but encode to 300,000 bytes
            // and are caught below.
            if (body.length() > MAX_BODY_BYTES) {
                return drop("body over " + MAX_BODY_BYTES + " bytes");
            }
            bytes = body.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_BODY_BYTES) {
                return drop("body over " + MAX_BODY_BYTES + " bytes");
            }
        }
        Map<String, Object> h = null;
        if (headers != null && !headers.isEmpty()) {
            // The copy has the Object-valued type the AMQP headers need, and later changes to the
            // caller's map don't reach a queued message.
            h = new HashMap<>();
            for (Map.Entry<String, String> e : headers.entrySet()) {
                h.put(e.getKey(), e.getValue());
            }
        }

        synchronized (lock) {
            if (closed) {
                return drop("closed");
            }
            long now = clock.getAsLong();
            // This check runs before the rate window, so messages dropped as offline don't count
            // toward the 200/s limit.
            if (sink == null && now < nextAttempt) {
                return drop("broker offline");
            }
            // The windows are fixed, not sliding: 200 can be accepted just before a window ends
            // and 200 more just after it.
            if (now - windowStart >= 1000) {
                windowStart = now;
                windowCount = 0;
            }
            if (windowCount >= MAX_PER_SECOND) {
                return drop("rate limit");
            }
            // The offer, windowCount++ and inFlight++ must stay in one locked block. The worker's
            // decrement also takes the lock, so inFlight can never go below zero. A queue-full
            // drop doesn't use up rate budget.
            if (!queue.offer(new Item(ex, routingKey, bytes, h))) {
                return drop("queue full");
            }
            windowCount++;
            inFlight++;
            if (worker == null) {
                worker = new Thread(this::run, "bridge-stream");
                worker.setDaemon(true);
                worker.start();
            }
        }
        return new Result(true, "");
    }

    private Result drop(String reason) {
        LOG.debug("Stream message dropped: {}", reason);
        return new Result(false, reason);
    }

    private void run() {
        while (true) {
            Item m;
            try {
                m = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            // The finally block decrements inFlight even when send returns early or fails, so
            // awaitIdle is always woken.
            try {
                send(m);
            } finally {
                synchronized (lock) {
                    inFlight--;
                    lock.notifyAll();
                }
            }
        }
    }

    private void send(Item m) {
        Sink s;
        synchronized (lock) {
            // Messages still queued when close() ran are discarded, not sent.
            if (closed) {
                return;
            }
            s = sink;
            // messages still queued when the connection failed are dropped while the cooldown runs
            if (s == null && clock.getAsLong() < nextAttempt) {
                LOG.debug("Stream message dropped: broker offline");
                return;
            }
        }
        // The channel is opened outside the lock, so publish callers aren't blocked while
        // connecting. Only the worker thread opens channels, so two opens can't race.
        if (s == null) {
            try {
                s = factory.open();
            } catch (Throwable e) {
                failed("Stream broker not reachable (" + e.getMessage()
                        + "); messages are dropped, retrying in " + (cooldownMs / 1000) + " s");
                return;
            }
            synchronized (lock) {
                // close() ran while the channel was opening: it is closed, not kept or used.
                if (closed) {
                    s.close();
                    return;
                }
                sink = s;
                if (!online) {
                    online = true;
                    offlineLogged = false;
                    LOG.info("Stream broker connection is up");
                }
            }
        }
        try {
            s.publish(m.exchange, m.routingKey, m.body, m.headers);
        } catch (Throwable e) {
            failed("Stream broker connection lost (" + e.getMessage()
                    + "); messages are dropped, retrying in " + (cooldownMs / 1000) + " s");
        }
    }

    /**
     * A connect or publish failed: the channel and the message are dropped, the cooldown is armed,
     * and the line is logged once until the connection is up again.
     */
    private void failed(String line) {
        Sink old;
        boolean report;
        synchronized (lock) {
            old = sink;
            sink = null;
            // The failure line is logged once per outage; offlineLogged is cleared only when a
            // connection comes up.
            report = !offlineLogged;
            offlineLogged = true;
            online = false;
            // The cooldown starts at the failure time. A failure at 10,000 ms with a 30,000 ms
            // cooldown means no retry before 40,000 ms.
            nextAttempt = clock.getAsLong() + cooldownMs;
        }
        // The old channel is closed outside the lock, so a slow close doesn't block publish
        // callers.
        if (old != null) {
            old.close();
        }
        if (report) {
            LOG.info("{}", line);
        }
    }

    /** Block until every accepted message has been published or dropped, or the timeout passes. */
    public boolean awaitIdle(long timeoutMs) {
        // The timeout uses the system clock, not the injected clock.
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lock) {
            while (inFlight > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    // wait releases the lock. The loop recomputes the time left after each wakeup,
                    // including spurious ones.
                    lock.wait(left);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored for the caller.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Mark the publisher closed, stop the worker and close the channel.
     */
    public void close() {
        Sink old;
        synchronized (lock) {
            // Once closed is set, both publish and send drop every later message.
            closed = true;
            old = sink;
            sink = null;
            online = false;
            // The interrupt wakes a worker blocked in take, which then exits. Messages still
            // queued are discarded here, so they no longer count as in flight for awaitIdle.
            if (worker != null) {
                worker.interrupt();
            }
            inFlight -= queue.drainTo(new ArrayList<>());
            lock.notifyAll();
        }
        if (old != null) {
            old.close();
        }
    }
}
