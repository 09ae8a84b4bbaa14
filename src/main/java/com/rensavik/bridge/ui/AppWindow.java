package com.rensavik.bridge.ui;

import com.rensavik.bridge.BridgeConfig;
import com.rensavik.bridge.OriginCheck;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the cashier app on this computer: in an Edge "app window" (full screen
 * in kiosk mode), or in the default browser when Edge is not installed.
 */
public final class AppWindow {
    private static final Logger LOG = LoggerFactory.getLogger(AppWindow.class);

    /** Open the default cashier URL. */
    public static boolean open() {
        return open(null);
    }

    /**
     * Open a specific cashier URL, or the default URL when none is given.
     */
    public static boolean open(String url) {
        // A null or blank URL falls back to the default, which is checked like any other.
        String target = url == null || url.trim().isEmpty() ? BridgeConfig.appUrl() : url.trim();
        if (!isAllowed(target)) {
            LOG.warn("Refused to open [{}]: not an allowed Rensavik address", target);
            return false;
        }
        try {
            File edge = findEdge();
            if (edge != null) {
                List<String> cmd = new ArrayList<>();
                cmd.add(edge.getAbsolutePath());
                // The target is a single process argument and never passes through a shell.
                cmd.add("--app=" + target);
                if (BridgeConfig.appKiosk()) {
                    cmd.add("--start-fullscreen");
                }
                // The browser is not waited for, so true means only that it was launched.
                new ProcessBuilder(cmd).start();
                return true;
            }
            // Without Edge, the default browser gets the same checked URL.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(target));
                return true;
            }
            LOG.warn("No browser available to open [{}]", target);
            return false;
        } catch (Exception e) {
            LOG.error("Could not open [{}]", target, e);
            return false;
        }
    }

    /**
     * Only http(s) addresses whose origin passes the origin allow-list may be opened.
     */
    static boolean isAllowed(String url) {
        try {
            URI u = new URI(url);
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
            if (!"https".equals(scheme) && !"http".equals(scheme)) {
                return false;
            }
            String origin = scheme + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
            return OriginCheck.allowed(origin);
        } catch (Exception e) {
            return false;
        }
    }

    private static final String[] EDGE_PATHS = {
            "C:\\Program Files (x86)\\Microsoft\\Edge\\Application\\msedge.exe",
            "C:\\Program Files\\Microsoft\\Edge\\Application\\msedge.exe"};

    private static File findEdge() {
        for (String p : EDGE_PATHS) {
            File f = new File(p);
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    private AppWindow() {
    }
}
