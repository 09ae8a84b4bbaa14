package com.rensavik.relay.client;

/** SKELETON: to be written. */
public interface Listener {
    default void onWelcome(InterchangeClient.Welcome welcome) { }
    default void onDisconnected(boolean wasWelcomed, String reason) { }
    default void onDenied(String reason) { }
    default void onRelayError(String code, String detail, String req) { }
    default void onClientPeer(String client, String name, boolean online) { }
    default void onPeer(boolean online) { }
    default void onRevoked(String reason) { }
    default void onState(InterchangeClient.State state) { }
}
