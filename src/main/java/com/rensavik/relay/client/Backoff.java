package com.rensavik.relay.client;

/** SKELETON: to be written. */
final class Backoff {
    Backoff(long firstMs, long maxMs) { }
    long next() { return 1000; }
    void reset() { }
}
