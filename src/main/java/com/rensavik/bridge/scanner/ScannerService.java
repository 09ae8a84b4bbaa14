package com.rensavik.bridge.scanner;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.websocket.Session;

import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bridge-wide barcode scanner: one serial reader, whose scans are pushed
 * to every registered WebSocket session.
 *
 * It is a singleton because the scanner is a single device - two readers on
 * the same COM port would fight over it. {@link #apply}, {@link #test},
 * {@link #status} and {@link #startSaved} are its public surface.
 */
public final class ScannerService {

  private static final Logger LOG = LoggerFactory.getLogger(ScannerService.class);

  /** Open scan streams; a copy-on-write set so a push can iterate while sessions are removed. */
  private static final Set<Session> LISTENERS =
      new CopyOnWriteArraySet<Session>();

  private static final Object LOCK = new Object();
  private static SerialScanner active;
  private static JSONObject activeTarget;
  private static volatile long lastAt;
  private static volatile boolean shutdownHooked;

  private static final SerialScanner.Listener PUSH = new SerialScanner.Listener() {
    @Override
    public void onCode(String port, String code) {
      // Time of the latest scan, reported by status as lastAt.
      lastAt = System.currentTimeMillis();
      broadcast(port, code);
    }

    @Override
    public void onState(String port, String state, String error) {
      // State changes are not pushed to the scan streams.
    }
  };

  private ScannerService() {
  }

  /**
   * Start the saved scanner, if any, on a background thread. A stored device
   * that is offline is not an error - its reader keeps retrying in the
   * background instead of blocking the caller.
   */
  public static void startSaved() {
    hookShutdown();
    Thread t = new Thread(() -> {
      try {
        JSONObject s = ScannerSettings.load();
        apply(s.optJSONObject("scanner"));
      } catch (Throwable e) {
        LOG.warn("Saved barcode scanner could not be started: {}", e.toString());
      }
    }, "bridge-scanner-start");
    t.setDaemon(true);
    t.start();
  }

  /** Switch the live reader to the given device ({@code null} or an invalid one stops it). No disk I/O. */
  public static void apply(JSONObject target) {
    synchronized (LOCK) {
      // The old reader is stopped before the target is validated, so null or invalid input leaves
      // nothing running. This can wait up to 1.5 s for the reader thread while LOCK is held.
      stopActive();
      JSONObject t;
      try {
        t = ScannerSettings.target(target);
      } catch (Exception e) {
        t = null;
      }
      activeTarget = t;
      if (t != null) {
        active = new SerialScanner(t.optString("port"),
            t.optInt("baud", 9600), PUSH);
        active.start();
      }
    }
  }

  private static void stopActive() {
    if (active != null) {
      active.stop(1500);
      active = null;
    }
  }

  /** Let go of the port so nothing downstream finds it locked. */
  public static void shutdown() {
    synchronized (LOCK) {
      stopActive();
    }
  }

  private static void hookShutdown() {
    // Only the first call registers the hook, which releases the port when the JVM exits.
    if (shutdownHooked) return;
    shutdownHooked = true;
    try {
      Runtime.getRuntime().addShutdownHook(
          new Thread(ScannerService::shutdown, "bridge-scanner-stop"));
    } catch (Throwable e) {
      LOG.debug("Shutdown hook not added", e);
    }
  }

  /** Register a page's scan stream. */
  public static void listen(Session s) {
    LISTENERS.add(s);
  }

  /** Drop a page's scan stream. */
  public static void unlisten(Session s) {
    LISTENERS.remove(s);
  }

  private static void broadcast(String port, String code) {
    String msg;
    try {
      JSONObject o = new JSONObject();
      o.put("event", "scan");
      o.put("code", code);
      o.put("port", port);
      o.put("at", System.currentTimeMillis());
      msg = o.toString();
    } catch (Exception e) {
      // If the message cannot be built, the scan reaches no session.
      return;
    }
    // Closed or failing sessions are dropped as they are met. The copy-on-write set allows removal
    // during this loop.
    for (Session s : LISTENERS) {
      try {
        // Sends on one session must not run on two threads at once. Any other code writing to a
        // session has to lock on the same session object.
        synchronized (s) { // synchronous sends must not interleave
          if (s.isOpen()) s.getBasicRemote().sendText(msg);
          else LISTENERS.remove(s);
        }
      } catch (Throwable e) {
        LISTENERS.remove(s);
        LOG.debug("Scan push failed", e);
      }
    }
  }

  /** Reader state for the Settings screen. */
  public static JSONObject status() throws Exception {
    JSONObject o = new JSONObject();
    synchronized (LOCK) {
      if (activeTarget != null) o.put("scanner", activeTarget);
      o.put("state", active == null ? "off" : active.state());
      if (active != null && active.error() != null) {
        o.put("error", active.error());
      }
    }
    // The listener count and lastAt are read outside LOCK.
    o.put("listeners", LISTENERS.size());
    if (lastAt > 0) o.put("lastAt", lastAt);
    return o;
  }

  /**
   * Open the port and wait for one scan.
   *
   * The call blocks until a code arrives, the port fails to open, or the wait
   * runs out. When it targets the device already in use, that connection is
   * paused for the probe and resumed afterwards (a fresh reconnect).
   */
  public static JSONObject test(JSONObject target, long waitMs) throws Exception {
    JSONObject t = ScannerSettings.target(target);
    if (t == null) throw new IllegalArgumentException(
        "Choose the scanner's COM port first");
    // The wait is clamped to 3-60 s: 0 becomes 3000 ms and 120000 becomes 60000 ms.
    long ms = Math.max(3000, Math.min(waitMs, 60000));
    String port = t.optString("port");

    boolean paused = false;
    JSONObject resume = null;
    synchronized (LOCK) {
      // Only a reader on the same port is paused, because the port is opened for exclusive access.
      // activeTarget stays set, so status reports this device as off while the probe runs.
      if (active != null && port.equals(active.port())) {
        resume = activeTarget;
        stopActive();
        paused = true;
      }
    }
    CountDownLatch got = new CountDownLatch(1);
    AtomicReference<String> code = new AtomicReference<String>();
    AtomicReference<String> lastError = new AtomicReference<String>();
    AtomicReference<String> lastState = new AtomicReference<String>("connecting");
    AtomicBoolean opened = new AtomicBoolean(false);
    SerialScanner probe = new SerialScanner(port, t.optInt("baud", 9600),
        new SerialScanner.Listener() {
          @Override
          public void onCode(String p, String c) {
            // Only the first code counts. Later scans during the wait are ignored.
            if (code.compareAndSet(null, c)) got.countDown();
          }

          @Override
          public void onState(String p, String state, String error) {
            if ("reading".equals(state)) opened.set(true);
            // The probe's stop reports off last; that is not a state the probe saw while waiting.
            if (!"off".equals(state)) lastState.set(state);
            if (error != null) {
              lastError.set(error);
              // A port that never opened ends the wait early.
              if (!opened.get()) got.countDown();
            }
          }
        });
    try {
      probe.start();
      got.await(ms, TimeUnit.MILLISECONDS);
    } finally {
      probe.stop(1500);
      if (paused) {
        synchronized (LOCK) {
          // Settings may have been swapped while the probe ran.
          if (active == null && activeTarget == resume) apply(resume);
        }
      }
    }
    if (code.get() != null) {
      JSONObject out = new JSONObject();
      out.put("code", code.get());
      out.put("port", port);
      out.put("scanner", t);
      return out;
    }
    // A reported error is thrown only if the last state seen is not reading. Otherwise the caller
    // gets the NO_SCAN timeout.
    if (lastError.get() != null && !"reading".equals(lastState.get())) {
      throw new IllegalStateException(lastError.get());
    }
    throw new IllegalStateException("NO_SCAN: Nothing arrived from " + port
        + " in " + (ms / 1000) + " seconds");
  }
}
