package com.rensavik.relay.client;

import java.util.Map;

/** SKELETON: to be written. */
final class Json {
    static String write(Map<String, Object> m) { throw new UnsupportedOperationException("TODO"); }
    static Object parse(String s) { throw new UnsupportedOperationException("TODO"); }
}
