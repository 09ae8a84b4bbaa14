package com.rensavik.relay.client;

/** SKELETON: to be written. */
final class WsFrames {
    static final class Frame {
        int opcode;
        byte[] payload;
        boolean fin;
    }
}
