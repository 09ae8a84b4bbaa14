package com.rensavik.bridge;

import java.util.regex.Pattern;

import javax.websocket.server.ServerEndpointConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets a WebSocket connection through only when its {@code Origin} header matches one of
 * the configured origin rules, where {@code *} stands for any run of host characters.
 */
public class OriginCheck extends ServerEndpointConfig.Configurator {

    private static final Logger LOG = LoggerFactory.getLogger(OriginCheck.class);

    @Override
    public boolean checkOrigin(String originHeaderValue) {
        // Returning false refuses the handshake, so no endpoint on this configurator ever sees
        // that connection.
        boolean ok = allowed(originHeaderValue);
        if (!ok) {
            LOG.warn("Rejected connection from origin [{}]", originHeaderValue);
        }
        return ok;
    }

    public static boolean allowed(String origin) {
        // A missing Origin header is always refused.
        if (origin == null || origin.isEmpty()) {
            return false;
        }
        for (String rule : BridgeConfig.allowedOrigins()) {
            // Both sides are lowercased and matches() needs the whole origin to fit the rule.
            if (toPattern(rule).matcher(origin.toLowerCase()).matches()) {
                return true;
            }
        }
        return false;
    }

    /** The rule as a pattern of lowercase text, where {@code *} stands for any run of host characters. */
    public static Pattern toPattern(String rule) {
        StringBuilder sb = new StringBuilder();
        for (char c : rule.toLowerCase().toCharArray()) {
            if (c == '*') {
                // Each * matches letters, digits, dots and hyphens only.
                sb.append("[a-z0-9.-]*");
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(sb.toString());
    }
}
