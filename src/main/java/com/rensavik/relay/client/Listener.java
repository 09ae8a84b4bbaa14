package com.rensavik.relay.client;

/**
 * What the app hears from an {@link InterchangeClient}. Every callback does nothing by default, so an
 * app overrides only those it needs. Callbacks run on the client's threads.
 */
public interface Listener {

    /** The relay welcomed this client; sends go out live from now on. */
    default void onWelcome(InterchangeClient.Welcome welcome) {
    }

    /** A socket ended; {@code wasWelcomed} says whether it had been welcomed first. */
    default void onDisconnected(boolean wasWelcomed, String reason) {
    }

    /** The relay refused this client. */
    default void onDenied(String reason) {
    }

    /** An error frame that answers no request of ours, or an inbound message over the limit. */
    default void onRelayError(String code, String detail, String req) {
    }

    /** A client of the room came online or went offline. */
    default void onClientPeer(String client, String name, boolean online) {
    }

    /** The room's hub came online or went offline. */
    default void onPeer(boolean online) {
    }

    /** The relay reported the licence revoked; the client has stopped. */
    default void onRevoked(String reason) {
    }

    /** The client's state changed. */
    default void onState(InterchangeClient.State state) {
    }
}
