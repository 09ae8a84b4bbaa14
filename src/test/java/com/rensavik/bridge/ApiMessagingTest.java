package com.rensavik.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.rensavik.bridge.messaging.AgentStreams;
import com.rensavik.bridge.messaging.StreamPublisher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The API gateway, the product queue consumers and the streams, against the RabbitMQ broker on
 * 127.0.0.1:5672 (guest/guest) that scripts/test.sh makes sure is running.
 */
class ApiMessagingTest {

    /** Ids unique to this run, so queues left by an earlier run never interfere. */
    private static final long RUN = ThreadLocalRandom.current().nextLong(1_000_000, 1_000_000_000);

    private static Path productLog;
    private static Connection broker;
    private static Channel channel;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("rensavik.broker.host", "127.0.0.1");
        System.setProperty("rensavik.broker.port", "5672");
        System.setProperty("rensavik.broker.user", "guest");
        System.setProperty("rensavik.broker.password", "guest");
        // The tailer starts at the end of a file it first sees, so the file exists, empty, before start.
        productLog = Files.createTempFile("product", ".log");
        System.setProperty("rensavik.stream.product.log.file", productLog.toString());
        TestBridge.start();
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        broker = factory.newConnection();
        channel = broker.createChannel();
    }

    @AfterAll
    static void stop() throws Exception {
        broker.close();
    }

    /** A queue of the test's own bound to amq.topic on the routing key. */
    private static String bound(String routingKey) throws Exception {
        String queue = channel.queueDeclare().getQueue();
        channel.queueBind(queue, "amq.topic", routingKey);
        return queue;
    }

    /** The bodies arriving on the queue within the time, until one contains each of the texts. */
    private static List<String> receive(String queue, long ms, String... texts) throws Exception {
        List<String> bodies = new ArrayList<>();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            GetResponse r = channel.basicGet(queue, true);
            if (r == null) {
                Thread.sleep(100);
                continue;
            }
            bodies.add(new String(r.getBody(), StandardCharsets.UTF_8));
            boolean all = true;
            for (String t : texts) {
                all &= bodies.stream().anyMatch(b -> b.contains(t));
            }
            if (all) {
                break;
            }
        }
        return bodies;
    }

    /** Waits for the next api.call on the peer and answers it with the status. */
    private static JSONObject answer(WsClient peer, int status) throws Exception {
        JSONObject call = peer.pushed("action", "api.call", 20_000).getJSONObject("params");
        peer.sendText(new JSONObject().put("action", "api.reply").put("params", new JSONObject()
            .put("id", call.getString("id")).put("status", status)
            .put("headers", new JSONObject().put("Content-Type", "text/plain"))
            .put("body", "answered " + call.getString("path"))).toString());
        return call;
    }

    @Test
    void gatewayForwardsCallsToItsPeerAndAnswersItsOwnActions() throws Exception {
        String prefix = "/api/t" + RUN;
        try (WsClient peer = WsClient.open("/api"); WsClient page = WsClient.open("/api");
             WsClient licence = WsClient.open("/licence")) {
            JSONObject registered = peer.call("api.register", new JSONObject().put("prefix", prefix)
                .put("handlers", new JSONArray().put("ping")).put("agents", new JSONArray()));
            assertTrue(registered.getJSONArray("result").toString().contains("t" + RUN), registered.toString());

            CompletableFuture<JSONObject> reply = CompletableFuture.supplyAsync(() -> {
                try {
                    return page.call("call", new JSONObject().put("method", "POST")
                        .put("path", prefix + "/orders?page=2").put("body", "{\"n\":1}"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            JSONObject call = answer(peer, 201);
            assertEquals("POST", call.getString("method"));
            assertEquals("{\"n\":1}", new String(Base64.getDecoder().decode(call.getString("bodyBase64")),
                StandardCharsets.UTF_8));
            JSONObject result = reply.get(20, TimeUnit.SECONDS).getJSONObject("result");
            assertEquals(201, result.getInt("status"));
            assertEquals("answered " + prefix + "/orders?page=2", result.getString("body"));

            String missing = page.call("call", new JSONObject().put("path", "/api/none" + RUN + "/x"))
                .getString("error");
            assertEquals("No local service answers /api/none" + RUN + "/x", missing);

            licence.call("provide", new JSONObject().put("key", "head.body" + RUN + ".sign"));
            assertEquals("head.body" + RUN + ".sign", page.call("licence.key", null).getString("result"));
            JSONObject config = page.call("config.load", null).getJSONObject("result");
            assertEquals(0, config.getJSONObject("pearnodeConfig").getJSONArray("companies").length());

            String queue = bound("t." + RUN);
            JSONObject published = page.call("stream.publish", new JSONObject().put("routing_key", "t." + RUN)
                .put("body", "stream " + RUN));
            assertEquals("queued", published.getJSONObject("result").getString("status"));
            assertEquals(List.of("stream " + RUN), receive(queue, 10_000, "stream " + RUN));
            assertTrue(page.call("stream.publish", null).getString("error").contains("routing_key"));

            JSONObject status = page.call("status", null).getJSONObject("result");
            assertTrue(status.getJSONArray("api").toString().contains("t" + RUN), status.toString());
        }
    }

    @Test
    void productQueueMessagesReachThePeerAndRejectedOnesDropAfterFiveTries() throws Exception {
        String prefix = "/api/p" + RUN;
        String queue = "PEARNODE_LEDGER_SYNC_" + RUN;
        channel.queueDeclare(queue, true, false, false, null);
        try (WsClient peer = WsClient.open("/api")) {
            channel.basicPublish("", queue, new AMQP.BasicProperties.Builder().messageId("good").build(),
                "good".getBytes(StandardCharsets.UTF_8));
            channel.basicPublish("", queue, new AMQP.BasicProperties.Builder().messageId("bad").build(),
                "bad".getBytes(StandardCharsets.UTF_8));
            peer.call("api.register", new JSONObject().put("prefix", prefix)
                .put("handlers", new JSONArray().put("ledger"))
                .put("agents", new JSONArray().put(new JSONObject().put("aid", RUN).put("oid", 77))));

            JSONObject good = answer(peer, 200);
            assertEquals(prefix + "/m/ledger", good.getString("path"));
            JSONObject headers = good.getJSONObject("headers");
            assertEquals(String.valueOf(RUN), headers.getString("X-Aid"));
            assertEquals("77", headers.getString("X-Oid"));
            assertEquals("good", new String(Base64.getDecoder().decode(good.getString("bodyBase64")),
                StandardCharsets.UTF_8));
            // One unacknowledged message at a time: "bad" comes only once "good" was acked.
            for (int attempt = 1; attempt <= 5; attempt++) {
                JSONObject bad = answer(peer, 500);
                assertEquals("bad", bad.getJSONObject("headers").getString("X-Message-Id"));
                assertEquals(String.valueOf(attempt), bad.getJSONObject("headers").getString("X-Attempt"));
            }
            // The next message is delivered only once the fifth rejection settled "bad".
            channel.basicPublish("", queue, new AMQP.BasicProperties.Builder().messageId("after").build(),
                "after".getBytes(StandardCharsets.UTF_8));
            assertEquals("after", answer(peer, 200).getJSONObject("headers").getString("X-Message-Id"));
        }
        // The peer's socket closed, so its consumer goes; an unacked message would be back in the queue.
        AMQP.Queue.DeclareOk state = channel.queueDeclarePassive(queue);
        for (int i = 0; i < 100 && state.getConsumerCount() > 0; i++) {
            Thread.sleep(100);
            state = channel.queueDeclarePassive(queue);
        }
        assertEquals(0, state.getConsumerCount());
        for (GetResponse left; (left = channel.basicGet(queue, true)) != null; ) {
            assertEquals("after", left.getProps().getMessageId());
        }
        channel.queueDelete(queue);
    }

    @Test
    void productLogEntriesAndBridgeLogLinesStreamOnTheBusinessLogKey() throws Exception {
        long oid = RUN + 1;
        long aid = RUN + 2;
        String key = AgentStreams.routingKey(AgentStreams.LOG, oid, aid);
        assertNotNull(key);
        String queue = bound(key);
        // Activation logs a bridge line, which the appender streams once the business is set.
        BridgeBusiness.activate(oid, aid, "Stream shop " + RUN);
        String entry = "2024-05-01 10:00:00 INFO entry " + RUN + "\n\tat continuation\n";
        Files.writeString(productLog, "stray line before any head\n" + entry, StandardOpenOption.APPEND);

        List<String> bodies = receive(queue, 20_000, "Stream shop " + RUN, "entry " + RUN);
        assertTrue(bodies.contains(entry), bodies.toString());
        assertTrue(bodies.stream().anyMatch(b -> b.contains("BridgeBusiness - Bridge active for business [Stream shop "
            + RUN + "]")), bodies.toString());
    }

    @Test
    void closeWhileTheChannelOpensClosesItAndDiscardsTheQueuedMessages() throws Exception {
        CountDownLatch opening = new CountDownLatch(1);
        CountDownLatch open = new CountDownLatch(1);
        List<String> published = new CopyOnWriteArrayList<>();
        AtomicBoolean channelClosed = new AtomicBoolean();
        StreamPublisher publisher = new StreamPublisher(() -> {
            opening.countDown();
            // A broker connect does not give way to an interrupt.
            while (open.getCount() > 0) {
                Thread.onSpinWait();
            }
            return new StreamPublisher.Sink() {
                @Override
                public void publish(String exchange, String routingKey, byte[] body, Map<String, Object> headers) {
                    published.add(routingKey);
                }

                @Override
                public void close() {
                    channelClosed.set(true);
                }
            };
        }, System::currentTimeMillis, 30_000);
        for (int i = 0; i < 3; i++) {
            assertTrue(publisher.publish(null, "t." + i, "body", null).queued);
        }
        assertTrue(opening.await(10, TimeUnit.SECONDS));
        publisher.close();
        open.countDown();
        assertTrue(publisher.awaitIdle(5_000));
        assertTrue(channelClosed.get());
        assertEquals(List.of(), published);
    }
}
