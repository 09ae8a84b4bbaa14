package com.rensavik.bridge.messaging;

import com.rensavik.bridge.BridgeConfig;
import com.rensavik.bridge.api.ApiGateway;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What a desktop does on its products' queues: it declares and consumes them,
 * and hands every message to the product's handler over HTTP. A message is
 * acknowledged only after the product accepted it; otherwise it is requeued.
 */
public final class ProductConsumers {

    /** Queue table: {@code {aid}} is the agent id, the handler the product's handler key. */
    static final String[][] TABLE = {
            {"PEARNODE_TRANSACTION_SYNC_{aid}", "transaction"},
            {"TRANSACTION_WORKFLOW_UPDATE_{aid}", "transaction_workflow"},
            {"PEARNODE_STOCK_SYNC_{aid}", "stock"},
            {"PEARNODE_STOCK_CLOSING_{aid}", "stock_closing"},
            {"PEARNODE_STOCK_GROUP_CLOSING_{aid}", "stock_group_closing"},
            {"PEARNODE_LEDGER_SYNC_{aid}", "ledger"},
            {"PEARNODE_LEDGER_CLOSING_{aid}", "ledger_closing"},
            {"PEARNODE_LEDGER_GROUP_CLOSING_{aid}", "ledger_group_closing"},
            {"PEARNODE_WAREHOUSE_SYNC_{aid}", "godown"},
            {"PEARNODE_WAREHOUSE_CLOSING_{aid}", "godown_closing"},
            {"PEARNODE_WAREHOUSE_INVENTORY_CLOSING_{aid}", "godown_stock_closing"},
            {"PROCESS_COMMAND_{aid}", "command"},
    };

    /** Rejected deliveries of one message before it is dropped. */
    public static final int MAX_ATTEMPTS = 5;
    /** Back-off rungs before a rejected message is requeued. */
    public static final long[] BACKOFF_MS = {1_000, 2_000, 5_000, 10_000, 30_000};
    /** Delay before requeueing while the product cannot be reached. */
    public static final long UNAVAILABLE_MS = 5_000;
    /** How often to look again after a broker or channel error. */
    public static final long RETRY_MS = 15_000;
    /** Periodic sweep for dead consumers and new scopes. */
    public static final long CHECK_MS = 30_000;
    /** Upper bound of tracked failure counters; beyond it they are cleared. */
    static final int MAX_TRACKED = 5000;

    /** The broker — in production the AMQP client, in tests a fake. */
    public interface Broker {
        /**
         * False is not an error: reconcile logs it once and consumes nothing.
         */
        boolean configured();

        /** Subscribe to manually acknowledged deliveries on the queue. */
        Subscription subscribe(String queue, Listener listener) throws Exception;
    }

    /** A live subscription. */
    public interface Subscription {
        void cancel();

        /** False once the consumer is gone (queue deleted, channel lost) —
         *  the reconcile loop consumes such a queue again. */
        boolean alive();
    }

    /** Delivery callback; the deliveries arrive on broker threads. */
    public interface Listener {
        void onDelivery(Delivery delivery);
    }

    /** Manual acknowledgement for one message. */
    public interface Acker {
        void ack() throws Exception;

        /** Hand the message back to the broker for redelivery. */
        void requeue() throws Exception;
    }

    public static final class Delivery {
        public final String messageId;
        public final byte[] body;
        public final Acker acker;

        public Delivery(String messageId, byte[] body, Acker acker) {
            this.messageId = messageId;
            this.body = body;
            this.acker = acker;
        }
    }

    /** The product call: {@code POST <path>} with body and headers, status back. */
    public interface Caller {
        /**
         * Returns the HTTP status. An exception means the product was not reached, and the message
         * is then requeued without counting.
         */
        int call(String path, byte[] body, Map<String, String> headers) throws Exception;
    }

    /** Time scheduling, so the delivery loop blocks for no delay. */
    public interface Delayer {
        /**
         * ms 0 runs the task as soon as the delayer's thread is free.
         */
        void after(long ms, Runnable task);
    }

    /** One queue to consume with the product prefix and handler that take its
     *  deliveries, and the agent scope it belongs to. */
    private static final class Want {
        final String queue;
        final String prefix;
        final String handler;
        final long aid;
        /**
         * The oid is only forwarded as a header; queues are named by aid alone.
         */
        final long oid;

        Want(String queue, String prefix, String handler, long aid, long oid) {
            this.queue = queue;
            this.prefix = prefix;
            this.handler = handler;
            this.aid = aid;
            this.oid = oid;
        }
    }

    private static final class Active {
        final Want want;
        final Subscription sub;

        Active(Want want, Subscription sub) {
            this.want = want;
            this.sub = sub;
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(ProductConsumers.class);
    /** The process-wide instance — created lazily. */
    private static ProductConsumers shared;

    private final Broker broker;
    private final Caller caller;
    private final Supplier<List<ApiGateway.Product>> products;
    private final Delayer delayer;
    /** Keyed by queue name. */
    private final Map<String, Active> active = new LinkedHashMap<String, Active>();
    /** Failed delivery counts per message — scoped to this desktop session. */
    private final Map<String, Integer> failures = new HashMap<String, Integer>();
    /**
     * Guarded by this. These flags keep outage logging to one line per outage.
     */
    private boolean brokerDown;
    private boolean productDown;
    private boolean unconfiguredNoted;
    private boolean retryPending;

    public ProductConsumers(Broker broker, Caller caller,
                            Supplier<List<ApiGateway.Product>> products,
                            Delayer delayer) {
        this.broker = broker;
        this.caller = caller;
        this.products = products;
        this.delayer = delayer;
    }

    /** The process-wide instance over the real broker and gateway. */
    public static synchronized ProductConsumers shared() {
        if (shared == null) {
            // A single timer thread runs sweeps, retries and delayed requeues in turn. Daemon, so
            // it never keeps the JVM alive.
            final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1,
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "bridge-product-consumers");
                            t.setDaemon(true);
                            return t;
                        }
                    });
            Delayer timerDelayer = new Delayer() {
                @Override
                public void after(long ms, Runnable task) {
                    timer.schedule(task, ms, TimeUnit.MILLISECONDS);
                }
            };
            shared = new ProductConsumers(new AmqpBroker(), new Caller() {
                @Override
                public int call(String path, byte[] body, Map<String, String> headers) throws Exception {
                    return ApiGateway.call("POST", path,
                            "application/octet-stream", body, headers).status;
                }
            }, new Supplier<List<ApiGateway.Product>>() {
                @Override
                public List<ApiGateway.Product> get() {
                    return ApiGateway.products();
                }
            }, timerDelayer);
            // The first periodic sweep comes CHECK_MS after creation. startShared adds the
            // immediate pass.
            final ProductConsumers instance = shared;
            // Periodic sweep: broker drops, deleted queues, missed signals.
            timer.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    instance.reconcile();
                }
            }, CHECK_MS, CHECK_MS, TimeUnit.MILLISECONDS);
        }
        return shared;
    }

    /**
     * Starts product consumption for the lifetime of the process, behind the
     * {@code consumers.product} switch: reconciles on every gateway change and
     * once right away.
     */
    public static void startShared() {
        // Consumption is on unless the property is explicitly false.
        if (!BridgeConfig.boolProp("consumers.product", true)) {
            LOG.info("Product queue consumers are switched off (consumers.product=false)");
            return;
        }
        final ProductConsumers consumers = shared();
        final Runnable pass = new Runnable() {
            @Override
            public void run() {
                consumers.reconcile();
            }
        };
        ApiGateway.addChangeListener(new Runnable() {
            @Override
            public void run() {
                // Moves reconcile onto the timer thread, so the gateway's notifying thread returns
                // at once.
                consumers.delayer.after(0, pass);
            }
        });
        consumers.delayer.after(0, pass);
    }

    /** The instance if one was created — for cleanup at exit. */
    public static synchronized ProductConsumers sharedOrNull() {
        return shared;
    }

    /** The queues currently consumed. */
    public synchronized List<String> queues() {
        // A copy, so callers iterate without holding the lock.
        return new ArrayList<String>(active.keySet());
    }

    /** Stop all consumers. */
    public synchronized void stopAll() {
        for (Active entry : active.values()) cancel(entry);
        // cancel() swallows errors, so the map is emptied even if some cancels fail.
        active.clear();
    }

    /** Queues to consume — those whose handler a product claims, for each of
     *  its agents. The first product claiming a queue wins. */
    private Map<String, Want> wanted() {
        // Insertion order follows product order, then table order. Example: two products both
        // claiming "ledger" for agent 42 leave PEARNODE_LEDGER_SYNC_42 with the first one's
        // prefix.
        Map<String, Want> want = new LinkedHashMap<String, Want>();
        for (ApiGateway.Product p : products.get()) {
            for (long[] ag : p.agents) {
                for (String[] row : TABLE) {
                    if (!p.handlers.contains(row[1])) continue; // claim-only
                    // ag[0] is the aid and ag[1] the oid. Example: aid 42 gives
                    // "PEARNODE_STOCK_SYNC_42".
                    String queue = row[0].replace("{aid}", Long.toString(ag[0]));
                    if (!want.containsKey(queue)) {
                        want.put(queue, new Want(queue, p.prefix, row[1], ag[0], ag[1]));
                    }
                }
            }
        }
        return want;
    }

    /** Align the consumer set with the products' claims and consume the
     *  missing queues. */
    public synchronized void reconcile() {
        // Cleared first, so a failure in this pass can schedule a new retry.
        retryPending = false;
        Map<String, Want> want = wanted();
        // Drop superseded or dead consumers.
        Iterator<Map.Entry<String, Active>> it = active.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Active> e = it.next();
            Want w = want.get(e.getKey());
            // The queue now belongs to another product prefix: the old consumer
            // would deliver to the wrong product.
            boolean obsolete = w == null || !w.prefix.equals(e.getValue().want.prefix);
            // A queue always maps to the same handler through TABLE, so the prefix is the only
            // thing that can change for a kept queue.
            if (!obsolete && e.getValue().sub.alive()) continue;
            cancel(e.getValue());
            it.remove();
            LOG.info("Stopped consuming {} ({})", e.getKey(),
                    obsolete ? "no longer wanted by the product" : "the consumer was lost");
        }
        if (want.isEmpty()) {
            // With nothing wanted the broker state is moot, so a later outage is reported afresh.
            brokerDown = false;
            return; // nothing claimed — no messaging needed
        }
        boolean missing = false;
        for (String q : want.keySet()) {
            if (!active.containsKey(q)) missing = true;
        }
        // Every wanted queue is consumed: no broker call is made at all.
        if (!missing) return;
        if (!broker.configured()) {
            // Not an error: no broker is used.
            if (!unconfiguredNoted) {
                unconfiguredNoted = true;
                LOG.info("Product queues are not consumed: messaging is not configured"
                        + " or its client is not packaged");
            }
            return;
        }
        for (Want w : want.values()) {
            if (active.containsKey(w.queue)) continue;
            try {
                // Runs on a broker thread. deliver takes the lock only briefly.
                Subscription s = broker.subscribe(w.queue, new Listener() {
                    @Override
                    public void onDelivery(final Delivery d) {
                        deliver(w, d);
                    }
                });
                // Recorded only after a successful subscribe, so a failed queue is tried again
                // next pass.
                active.put(w.queue, new Active(w, s));
                LOG.info("Consuming {} for {} (handler {}, agent {})",
                        w.queue, w.prefix, w.handler, w.aid);
            } catch (Throwable e) {
                // None of that may reach the rest of the desktop — retry,
                // complain the first time only.
                if (!brokerDown) {
                    brokerDown = true;
                    LOG.info("Product queues wait for the broker ({}); trying again every {} s",
                            e.getMessage(), RETRY_MS / 1000);
                }
                // At most one pending retry, alongside the periodic sweep.
                if (!retryPending) {
                    retryPending = true;
                    delayer.after(RETRY_MS, new Runnable() {
                        @Override
                        public void run() {
                            reconcile();
                        }
                    });
                }
                // Stops at the first failure. Queues later in order wait for the retry; those
                // subscribed earlier in this pass stay active.
                return;
            }
        }
        if (brokerDown) {
            brokerDown = false;
            LOG.info("Product queues are connected to the broker again");
        }
    }

    private void cancel(Active entry) {
        try {
            entry.sub.cancel();
        } catch (Throwable e) {
            LOG.debug("Cancel of {} failed: {}", entry.want.queue, e.getMessage());
        }
    }

    /** Hand one message to the product and acknowledge, requeue or drop it. */
    private void deliver(final Want w, final Delivery d) {
        // The count refers to the message, not to one broker delivery, so it
        // holds across requeues. The message id is the identity; without it the
        // body is the only identity left.
        String identity = d.messageId;
        if (identity == null || identity.isEmpty()) {
            // Fallback identity. Example: a 12-byte body hashing to 987 gives "12:987". Identical
            // bodies share one counter.
            identity = d.body.length + ":" + Arrays.hashCode(d.body);
        }
        // The queue is part of the key, so the same id on two queues counts separately.
        final String key = w.queue + "|" + identity;
        int previous;
        // Only the counter read is locked. The product call runs outside, so a slow product blocks
        // neither reconcile nor other deliveries.
        synchronized (this) {
            Integer f = failures.get(key);
            previous = f == null ? 0 : f;
        }
        // The queue's scope travels along as headers.
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("X-Queue", w.queue);
        headers.put("X-Aid", Long.toString(w.aid));
        headers.put("X-Oid", Long.toString(w.oid));
        // 1 on first delivery. Only rejected deliveries raise it; unreachable attempts do not.
        headers.put("X-Attempt", Integer.toString(previous + 1));
        // Only 1 to 200 printable ASCII characters are forwarded, which keeps the value
        // header-safe.
        if (d.messageId != null && !d.messageId.isEmpty()
                && d.messageId.matches("[ -~]{1,200}")) {
            headers.put("X-Message-Id", d.messageId);
        }
        int status = -1;
        String why = "";
        boolean reached = true;
        try {
            // Example: prefix "/p" and handler "stock" give "/p/m/stock".
            status = caller.call(w.prefix + "/m/" + w.handler, d.body, headers);
        } catch (Exception e) {
            reached = false; // connection failure — the message waits
            why = String.valueOf(e.getMessage());
        }
        // Only 2xx accepts. Any other status counts as a rejection.
        if (reached && status >= 200 && status < 300) {
            synchronized (this) {
                failures.remove(key);
                if (productDown) {
                    productDown = false;
                    LOG.info("The product answers its queue handlers again");
                }
            }
            finish(d, w, true);
            return;
        }
        // An unreachable product is not a failure of the message: it is requeued
        // without counting, and logged once per outage.
        if (!reached) {
            synchronized (this) {
                if (!productDown) {
                    productDown = true;
                    LOG.info("The product cannot take queue messages now ({});"
                            + " they are kept on the broker and delivered again", why);
                }
            }
            later(d, w, UNAVAILABLE_MS);
            return;
        }
        int n;
        synchronized (this) {
            // Keeps the counter map bounded.
            if (failures.size() > MAX_TRACKED) failures.clear();
            n = failures.merge(key, 1, Integer::sum);
            // Removed at the drop, so a later copy of the same message starts from zero.
            if (n >= MAX_ATTEMPTS) failures.remove(key);
        }
        if (n >= MAX_ATTEMPTS) {
            // A message that is permanently rejected must not cycle forever.
            LOG.warn("Message {} on {} dropped after {} failed deliveries (last answer {})",
                    d.messageId == null ? "without id" : d.messageId, w.queue, n, status);
            // Dropping is an ack, so the broker discards the message.
            finish(d, w, true);
            return;
        }
        if (n == 1) {
            LOG.warn("Handler {} answered {} for a message on {}; it is delivered again",
                    w.handler, status, w.queue);
        }
        // n is 1 to 4 here, giving 1 s, 2 s, 5 s and 10 s. The 30 s rung is reached only if
        // MAX_ATTEMPTS is raised.
        later(d, w, BACKOFF_MS[Math.min(n - 1, BACKOFF_MS.length - 1)]);
    }

    /** Requeue the message after the given delay. */
    private void later(final Delivery d, final Want w, long ms) {
        // The message stays unacknowledged during the delay; a lost channel meanwhile makes the
        // broker redeliver it.
        delayer.after(ms, new Runnable() {
            @Override
            public void run() {
                finish(d, w, false);
            }
        });
    }

    private void finish(Delivery d, Want w, boolean ack) {
        try {
            if (ack) {
                // Failures are only logged. The message stays with the broker either way.
                d.acker.ack();
            } else {
                d.acker.requeue();
            }
        } catch (Throwable e) {
            // The message remains unacknowledged; a lost channel makes the
            // broker redeliver it.
            LOG.debug("{} on {} not possible: {}", ack ? "Ack" : "Requeue", w.queue, e.getMessage());
        }
    }
}
