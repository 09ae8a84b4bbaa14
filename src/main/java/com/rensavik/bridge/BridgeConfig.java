package com.rensavik.bridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Bridge configuration, loaded from {@code bridge.properties} (classpath, then working
 * directory). Some values can be overridden with system properties
 * ({@code -Drensavik.bridge.port=13991}, {@code -Drensavik.<key>}).
 */
public final class BridgeConfig {

  private static final Properties PROPS = new Properties();

  static {
    // The classpath copy is loaded first, so keys in the working-directory file override it.
    try (InputStream in = BridgeConfig.class.getClassLoader().getResourceAsStream("bridge.properties")) {
      if (in != null) {
        PROPS.load(in);
      }
    } catch (Exception ignored) {
    }
    File local = new File("bridge.properties");
    if (local.isFile()) {
      try (InputStream in = new FileInputStream(local)) {
        PROPS.load(in);
      } catch (Exception ignored) {
      }
    }
  }

  private BridgeConfig() {
  }

  /** Bind address. */
  public static String host() {
    return PROPS.getProperty("bridge.host", "127.0.0.1").trim();
  }

  /** Listen port (system property {@code rensavik.bridge.port} overrides). */
  public static int port() {
    // Integer.getInteger yields null for a missing or non-numeric system property, and the file
    // value is used then. A non-numeric bridge.port in the file throws NumberFormatException.
    Integer override = Integer.getInteger("rensavik.bridge.port");
    if (override != null) {
      return override;
    }
    return Integer.parseInt(PROPS.getProperty("bridge.port", "13990").trim());
  }

  /** Allowed browser origin patterns. */
  public static List<String> allowedOrigins() {
    List<String> out = new ArrayList<>();
    // Entries are trimmed and blank ones dropped, so stray spaces and trailing commas are
    // harmless.
    for (String origin : PROPS.getProperty("bridge.allowed.origins",
        "https://*.vendor.example,https://app.shop-one.example,https://app.shop-two.example,"
            + "http://localhost:*,http://127.0.0.1:*").split(",")) {
      if (!origin.trim().isEmpty()) {
        out.add(origin.trim());
      }
    }
    return out;
  }

  /** The web app URL the desktop app window opens. */
  public static String appUrl() {
    return PROPS.getProperty("app.url", "https://app.shop-one.example/").trim();
  }

  /** Whether the desktop app opens its window when started (command line can override). */
  public static boolean appOpenOnStart() {
    return Boolean.parseBoolean(PROPS.getProperty("app.open.on.start", "true").trim());
  }

  /** Whether the app window runs as a kiosk. */
  public static boolean appKiosk() {
    return Boolean.parseBoolean(PROPS.getProperty("app.kiosk", "false").trim());
  }

  /**
   * Where a "print to file" writes. Only allowed when {@code print.to.file.enabled=true};
   * files go under the {@code prints/} directory, and every character of {@code name}
   * outside {@code [A-Za-z0-9._-]} is replaced so nothing can be written elsewhere.
   */
  public static File printFile(String name) {
    if (!Boolean.parseBoolean(PROPS.getProperty("print.to.file.enabled", "false").trim())) {
      throw new IllegalArgumentException("Printing to a file is disabled");
    }
    // For example, "a/b.txt" becomes "a_b.txt" and "../x" becomes ".._x".
    String safe = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    // A leading dot rejects ".", ".." and names like ".._x" that were built from a path.
    if (safe.isEmpty() || safe.startsWith(".")) {
      throw new IllegalArgumentException("Invalid print file name");
    }
    // The directory is relative to the working directory.
    File dir = new File("prints");
    dir.mkdirs();
    return new File(dir, safe);
  }

  /**
   * The images directory: {@code images.dir}, else {@code <rensavik.home>/images}, else
   * {@code <user.home>/Rensavik/images}.
   */
  public static File imagesDir() {
    // A blank rensavik.home is treated as unset.
    String home = System.getProperty("rensavik.home", "").trim();
    String fallback = home.isEmpty()
        ? System.getProperty("user.home") + "/Rensavik/images"
        : home + "/images";
    return new File(PROPS.getProperty("images.dir", fallback).trim());
  }

  /** Endpoint images are uploaded to. */
  public static String imagesUploadUrl() {
    return PROPS.getProperty("images.upload.url",
        "https://api.vendor.example/api/org/inventory/upload_picture.php").trim();
  }

  /** The upload interval, in seconds. */
  public static int imagesUploadIntervalSeconds() {
    return Integer.parseInt(PROPS.getProperty("images.upload.interval.seconds", "60").trim());
  }

  /** Host patterns from {@code images.resolve.hosts}. */
  public static List<String> imagesResolveHosts() {
    List<String> out = new ArrayList<>();
    for (String host : PROPS.getProperty("images.resolve.hosts", "*.vendor.example").split(",")) {
      if (!host.trim().isEmpty()) {
        out.add(host.trim());
      }
    }
    return out;
  }

  /** A free-standing property with a system-property override ({@code rensavik.&lt;key&gt;}). */
  public static String prop(String key, String fallback) {
    // A blank system property is ignored. fallback must be non-null unless the key is in the file,
    // since the result is trimmed.
    String sys = System.getProperty("rensavik." + key);
    if (sys != null && !sys.trim().isEmpty()) {
      return sys.trim();
    }
    return PROPS.getProperty(key, fallback).trim();
  }

  /** Integer variant of {@link #prop}. */
  public static int intProp(String key, int fallback) {
    try {
      // For example, "abc" or "1.5" gives the fallback instead of an exception.
      return Integer.parseInt(prop(key, String.valueOf(fallback)));
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  /** Double variant of {@link #prop}. */
  public static double doubleProp(String key, double fallback) {
    try {
      return Double.parseDouble(prop(key, String.valueOf(fallback)));
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  /** Boolean variant of {@link #prop}. */
  public static boolean boolProp(String key, boolean fallback) {
    // Anything other than "true" (in any case) gives false, even when the fallback is true. For
    // example, "yes" gives false.
    return Boolean.parseBoolean(prop(key, String.valueOf(fallback)));
  }

  /** Maximum accepted message size, in bytes. */
  public static int maxMessageBytes() {
    // The default is 16,777,216 bytes (16 MiB).
    return Integer.parseInt(PROPS.getProperty("bridge.max.message.bytes", String.valueOf(16 * 1024 * 1024)).trim());
  }

}
