// Stand-in for the relay interchange server (see the class comment); not part of the bridge.
package com.rensavik.stubs.relayhub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Stand-in for the RensaVik Relay interchange server, which cannot be had here. A websocket server
 * on a loopback port, speaking subprotocol {@code rensavik.relay.interchange.v1}: each member's
 * first frame is its {@code hello}; members are grouped in rooms by app and channel, one hub and
 * any number of clients per room. It answers the hello with a {@code welcome}, denies an older hub
 * as replaced when a newer one joins, tells the room when a peer comes or goes, answers
 * {@code ping} with {@code pong}, and relays every other frame: a client's to the hub, the hub's to
 * the client named in {@code to}, or to all clients. Websocket pings are answered by Jetty.
 *
 * <p>Start: {@code java -cp target/rensavik-bridge.jar:target/lib/* com.rensavik.stubs.relayhub.RelayHub <port>}
 */
public final class RelayHub {

    static final String SUBPROTOCOL = "rensavik.relay.interchange.v1";
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Rooms by "app|channel". */
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();

    private RelayHub() {
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0])).join();
    }

    /** Start a hub on 127.0.0.1 at the port; stop it with {@link Server#stop()}. */
    public static Server start(int port) throws Exception {
        RelayHub hub = new RelayHub();
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(new WebSocketHandler() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.setCreator((req, resp) -> {
                    if (!req.hasSubProtocol(SUBPROTOCOL)) {
                        try {
                            resp.sendForbidden("subprotocol " + SUBPROTOCOL + " required");
                        } catch (IOException ignored) {
                        }
                        return null;
                    }
                    resp.setAcceptedSubProtocol(SUBPROTOCOL);
                    return hub.new Member();
                });
            }
        });
        server.start();
        return server;
    }

    /** One app's channel: its hub, if any, and its clients by id. */
    private static final class Room {
        volatile Member hub;
        final Map<String, Member> clients = new ConcurrentHashMap<>();
    }

    /** One connected socket. */
    private final class Member extends WebSocketAdapter {
        Room room;
        String role;
        String client;

        @Override
        public void onWebSocketText(String text) {
            ObjectNode m;
            try {
                m = (ObjectNode) JSON.readTree(text);
            } catch (IOException | ClassCastException e) {
                send(error("bad_frame", "not a JSON object", ""));
                return;
            }
            String type = m.path("type").asText("");
            if (room == null) {
                hello(m, type);
            } else if (type.equals("ping")) {
                send(JSON.createObjectNode().put("type", "pong"));
            } else if (role.equals("hub")) {
                String to = m.path("to").asText("");
                for (Member c : room.clients.values()) {
                    if (to.isEmpty() || to.equals(c.client)) {
                        c.send(m);
                    }
                }
            } else if (room.hub != null) {
                room.hub.send(m.put("from", client));
            } else {
                send(error("no_hub", "no hub is online", m.path("req").asText("")));
            }
        }

        private void hello(ObjectNode m, String type) {
            String app = m.path("app").asText("");
            if (!type.equals("hello") || app.isEmpty() || m.path("licence").asText("").isEmpty()) {
                send(JSON.createObjectNode().put("type", "denied")
                        .put("reason", "a hello with app and licence comes first"));
                getSession().close();
                return;
            }
            String channel = m.path("channel").asText("default");
            role = m.path("role").asText("client");
            client = m.path("client").asText("");
            room = rooms.computeIfAbsent(app + "|" + channel, k -> new Room());
            if (role.equals("hub")) {
                Member old = room.hub;
                room.hub = this;
                if (old != null) {
                    old.send(JSON.createObjectNode().put("type", "denied").put("reason", "replaced by a newer hub"));
                    old.getSession().close();
                }
                room.clients.values().forEach(c -> c.send(JSON.createObjectNode().put("type", "peer").put("hub", "online")));
            } else {
                room.clients.put(client, this);
                if (room.hub != null) {
                    room.hub.send(peer("online"));
                }
            }
            send(JSON.createObjectNode().put("type", "welcome").put("session", UUID.randomUUID().toString())
                    .put("role", role).put("app", app).put("channel", channel)
                    .put("hub", room.hub != null).put("clients", room.clients.size()));
        }

        @Override
        public void onWebSocketClose(int status, String reason) {
            super.onWebSocketClose(status, reason);
            if (room == null) {
                return;
            }
            if (role.equals("hub")) {
                if (room.hub == this) {
                    room.hub = null;
                    room.clients.values().forEach(c -> c.send(JSON.createObjectNode().put("type", "peer").put("hub", "offline")));
                }
            } else if (room.clients.remove(client, this) && room.hub != null) {
                room.hub.send(peer("offline"));
            }
        }

        private ObjectNode peer(String state) {
            return JSON.createObjectNode().put("type", "peer").put("client", client).put("state", state);
        }

        private ObjectNode error(String code, String detail, String req) {
            return JSON.createObjectNode().put("type", "error").put("code", code).put("detail", detail).put("req", req);
        }

        /** Blocking sends from several threads at once are not allowed, hence the lock. */
        synchronized void send(ObjectNode frame) {
            Session s = getSession();
            if (s == null || !s.isOpen()) {
                return;
            }
            try {
                s.getRemote().sendString(frame.toString());
            } catch (IOException ignored) {
                // The member is gone; its close cleans up.
            }
        }
    }
}
