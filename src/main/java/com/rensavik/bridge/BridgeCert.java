package com.rensavik.bridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bridge's own TLS certificate, kept as one PEM bundle ({@code tls/bridge.pem}):
 * the certificate chain and the private key (PKCS#8 or PKCS#1, RSA or EC).
 *
 * <p>The keystore built from the bundle is kept in memory only. Updated bundles are
 * downloaded from a configured URL, validated (it parses, the leaf covers the host, and
 * it is not expired) and then installed atomically by writing a sibling file and moving
 * it over {@code tls/bridge.pem}.
 */
public final class BridgeCert {

  private static final Logger LOG = LoggerFactory.getLogger(BridgeCert.class);

  /**
   * The back-reference makes END carry the same label as BEGIN. The body may only hold base64
   * characters and whitespace.
   */
  private static final Pattern BLOCK = Pattern.compile(
      "-----BEGIN ([A-Z ]+)-----([A-Za-z0-9+/=\\s]+)-----END \\1-----");
  private static final int MAX_BYTES = 256 * 1024;

  private BridgeCert() {
  }

  /** The stored bundle, under the {@code rensavik.home} directory. */
  public static File pem() {
    return new File(System.getProperty("rensavik.home", "."), "tls/bridge.pem");
  }

  /** A parsed bundle: the in-memory TLS keystore and the leaf certificate. */
  public static final class Bundle {
    public final KeyStore store;
    public final X509Certificate leaf;

    Bundle(KeyStore store, X509Certificate leaf) {
      this.store = store;
      this.leaf = leaf;
    }
  }

  /**
   * Parses a PEM bundle (chain + private key) into an in-memory keystore. Never touches
   * the disk.
   */
  public static Bundle parse(byte[] data) throws Exception {
    String text = new String(data, StandardCharsets.US_ASCII);
    List<Certificate> chain = new ArrayList<>();
    PrivateKey key = null;
    CertificateFactory factory = CertificateFactory.getInstance("X.509");
    Matcher m = BLOCK.matcher(text);
    while (m.find()) {
      String type = m.group(1);
      // The MIME decoder skips the line breaks inside a PEM body.
      byte[] der = Base64.getMimeDecoder().decode(m.group(2));
      if (type.equals("CERTIFICATE")) {
        chain.addAll(factory.generateCertificates(new ByteArrayInputStream(der)));
      } else if (type.equals("PRIVATE KEY")) {
        // Block types other than these are ignored. If several keys appear, the last one is used.
        key = key(der);
      } else if (type.equals("RSA PRIVATE KEY")) {
        key = key(wrapRsa(der));
      }
    }
    if (chain.isEmpty() || key == null) {
      throw new IllegalArgumentException(
          "The certificate bundle needs a certificate chain and a private key");
    }
    // The first certificate in the file is taken as the leaf, so the bundle must list the leaf
    // before its issuers.
    X509Certificate leaf = (X509Certificate) chain.get(0);
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    // A keystore has to be loaded before entries can be set. Loading null creates an empty one.
    keyStore.load(null, null);
    keyStore.setKeyEntry("bridge", key, password(), chain.toArray(new Certificate[0]));
    return new Bundle(keyStore, leaf);
  }

  /** The keystore password, from the {@code tls.keystore.password} property. */
  static char[] password() {
    return BridgeConfig.prop("tls.keystore.password", "KEYSTORE_PASSWORD").toCharArray();
  }

  /** Decodes a PKCS#8 key, trying RSA and then EC. */
  private static PrivateKey key(byte[] pkcs8) {
    // Any failure for one algorithm just moves on to the next. Only when both fail is the key
    // rejected.
    for (String algorithm : new String[]{"RSA", "EC"}) {
      try {
        return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
      } catch (Exception ignored) {
      }
    }
    throw new IllegalArgumentException("Unsupported private key type");
  }

  /** Wraps a PKCS#1 RSA key in its PKCS#8 envelope, so both encodings are accepted. */
  private static byte[] wrapRsa(byte[] pkcs1) throws IOException {
    byte[] algId = {48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0};
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(new byte[]{2, 1, 0});  // INTEGER 0 (version)
    body.write(algId);
    body.write(4);                    // OCTET STRING
    len(body, pkcs1.length);
    body.write(pkcs1);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(48);                    // SEQUENCE
    len(out, body.size());
    out.write(body.toByteArray());
    return out.toByteArray();
  }

  /** Writes a DER length. */
  private static void len(ByteArrayOutputStream out, int n) {
    // Short form below 128, else 0x8N followed by N big-endian bytes. For example, 300 is written
    // as 0x82 0x01 0x2C. The last branch covers lengths up to 16,777,215.
    if (n < 128) {
      out.write(n);
    } else if (n < 256) {
      out.write(0x81);
      out.write(n);
    } else if (n < 65536) {
      out.write(0x82);
      out.write(n >> 8);
      out.write(n & 0xff);
    } else {
      out.write(0x83);
      out.write(n >> 16);
      out.write((n >> 8) & 0xff);
      out.write(n & 0xff);
    }
  }

  /** True when a DNS subjectAltName of the certificate covers {@code host}. */
  public static boolean covers(X509Certificate cert, String host) {
    try {
      if (cert.getSubjectAlternativeNames() == null) {
        return false;
      }
      String h = host.toLowerCase();
      for (List<?> san : cert.getSubjectAlternativeNames()) {
        // Each entry is [type, value]. Only DNS names are compared; other types are skipped.
        if (((Integer) san.get(0)) == 2) { // dNSName
          String name = String.valueOf(san.get(1)).toLowerCase();
          // A wildcard matches exactly one leading label. "*.shop.example" covers
          // "a.shop.example", but neither "shop.example" nor "a.b.shop.example".
          if (name.equals(h)
              || (name.startsWith("*.") && h.indexOf('.') > 0
              && h.substring(h.indexOf('.')).equals(name.substring(1)))) {
            return true;
          }
        }
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  /** Returns the parsed bundle when it is valid for {@code host} and not expired. */
  public static Bundle usable(byte[] data, String host) {
    try {
      Bundle bundle = parse(data);
      // This throws when the leaf is expired or not yet valid, and that is reported as "not
      // usable".
      bundle.leaf.checkValidity(new Date());
      if (covers(bundle.leaf, host)) {
        return bundle;
      }
      LOG.warn("The certificate does not cover {}", host);
    } catch (Exception e) {
      LOG.warn("The certificate bundle is not usable: {}", e.getMessage());
    }
    return null;
  }

  /** The bundle already on disk, when present and usable for {@code host}. */
  public static Bundle stored(String host) {
    File file = pem();
    if (!file.isFile()) {
      return null;
    }
    try {
      return usable(Files.readAllBytes(file.toPath()), host);
    } catch (IOException e) {
      return null;
    }
  }

  /** True when the bundle expires within {@code days} days (or is missing). */
  public static boolean expiresWithin(Bundle b, int days) {
    // The long multiplication keeps large day counts from overflowing int. 30 days is
    // 2,592,000,000 ms, which is more than Integer.MAX_VALUE.
    return b == null
        || b.leaf.getNotAfter().getTime() - System.currentTimeMillis() < (long) days * 86_400_000L;
  }

  /**
   * Downloads the current bundle from {@code tls.bundle.url} and installs it atomically.
   * Returns the new bundle, or {@code null} when nothing was installed (no URL
   * configured, no licence key held, HTTP error, or the download is not usable).
   * Never throws.
   */
  public static Bundle fetch(String host) {
    String url = BridgeConfig.prop("tls.bundle.url", "");
    String key = LicenceSocket.heldKey();
    if (url.isEmpty() || key == null) {
      return null;
    }
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setConnectTimeout(5000);
      conn.setReadTimeout(10000);
      conn.setRequestProperty("Authorization", "Bearer " + key);
      if (conn.getResponseCode() != 200) {
        LOG.info("No certificate update available (answer {})", conn.getResponseCode());
        return null;
      }
      byte[] data;
      try (InputStream in = conn.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Reading stops once more than MAX_BYTES are buffered. The last 8192-byte chunk can take
        // the total just past the limit, and an oversized download is then cut off.
        while ((n = in.read(buf)) > 0 && out.size() <= MAX_BYTES) {
          out.write(buf, 0, n);
        }
        data = out.toByteArray();
      }
      // Nothing is written to disk unless the download parses, is within its validity dates and
      // covers the host.
      Bundle bundle = usable(data, host);
      if (bundle == null) {
        return null;
      }
      File file = pem();
      // pem() always has a "tls" parent, so this is never null.
      file.getParentFile().mkdirs();
      File tmp = new File(file.getParentFile(), "bridge.pem.tmp");
      // The temp file is written and locked down before it takes the final name. A failure here
      // leaves the old bundle in place.
      Files.write(tmp.toPath(), data);
      restrict(tmp.toPath());
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      LOG.info("Certificate updated, valid until {}", bundle.leaf.getNotAfter());
      return bundle;
    } catch (Exception e) {
      LOG.info("Certificate update not done: {}", e.getClass().getSimpleName());
      return null;
    }
  }

  /** Locks the bundle file to the current user, since it carries the private key. */
  private static void restrict(Path p) {
    try {
      // ACL file systems get a single allow entry for the owner; otherwise POSIX 0600 is used. On
      // file systems with neither, the error is only logged.
      AclFileAttributeView acl = Files.getFileAttributeView(p, AclFileAttributeView.class);
      if (acl != null) {
        AclEntry mine = AclEntry.newBuilder()
            .setType(AclEntryType.ALLOW)
            .setPrincipal(acl.getOwner())
            .setPermissions(EnumSet.allOf(AclEntryPermission.class))
            .build();
        acl.setAcl(Collections.singletonList(mine));
        return;
      }
      Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rw-------"));
    } catch (Exception e) {
      LOG.warn("Could not limit the certificate file to this user: {}", e.getMessage());
    }
  }
}
