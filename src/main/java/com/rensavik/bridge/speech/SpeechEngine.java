package com.rensavik.bridge.speech;

import com.rensavik.bridge.BridgeConfig;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * Process-wide, preloaded voice engine shared by every session.
 *
 * <ul>
 *   <li>the models, the Silero detector, the configured denoiser and the Piper voice are loaded
 *       up front and kept in RAM;</li>
 *   <li>recognizers are kept warm per vocabulary and built off the audio path, so a session
 *       usually picks one up without building anything;</li>
 *   <li>the models can be released from RAM when voice entry has been idle.</li>
 * </ul>
 *
 * <p>A grammar is baked into a recognizer at creation and never changed. At most two builds run
 * at once.
 */
public final class SpeechEngine {

    private static final Logger LOG = LoggerFactory.getLogger(SpeechEngine.class);

    /** Every speech feature runs on a single 16 kHz mono stream. */
    public static final int RATE = 16000;

    /** Most vocabularies whose warm recognizers are kept, least recently used evicted first. */
    private static final int MAX_KEYS = 6;

    /**
     * Read without a lock on the fast path in model(); writes and closes happen under
     * synchronized(MODELS).
     */
    private static final Map<String, Model> MODELS = new ConcurrentHashMap<>();
    private static final Map<String, String> MODEL_ERRORS = new ConcurrentHashMap<>();
    private static final Map<String, Long> MODEL_LOAD_MS = new ConcurrentHashMap<>();

    /** Warm recognizers per key (language and grammar), oldest key first. */
    private static final Map<String, Deque<Recognizer>> SPARES = new LinkedHashMap<>();
    private static final Map<String, Long> BUILD_MS = new ConcurrentHashMap<>();

    /** Native Recognizer construction happens off both the socket thread and startup. */
    private static final ExecutorService BUILD = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "speech-build");
        t.setDaemon(true);
        return t;
    });

    private static volatile boolean nativeReady;
    private static volatile String nativeError;
    private static volatile boolean preloaded;

    /** Sessions open right now. A soft release waits while this is non-zero. */
    private static final AtomicInteger SESSIONS = new AtomicInteger();
    /**
     * Starts at class load, so the idle timer also counts from startup when no session ever
     * opened.
     */
    private static volatile long lastSessionEnd = System.currentTimeMillis();
    private static volatile boolean releaseWhenIdle;

    private SpeechEngine() {}

    /** Voice entry switch. Default on; set speech.enabled=false to disable globally. */
    public static boolean enabled() {
        return SpeechSupport.available();
    }

    /** Begin loading the engine off-thread. Cheap to call once at startup. */
    public static void preloadAsync() {
        if (!enabled()) return;
        Thread t = new Thread(SpeechEngine::preload, "speech-preload");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Load everything expensive up front and warm the default pools. Idempotent: loads once
     * (unless released), then no-ops.
     */
    public static void preload() {
        // Cleared before taking the lock, so an explicit load cancels a release deferred until the
        // last session closes.
        releaseWhenIdle = false;
        preloadLocked();
    }

    private static synchronized void preloadLocked() {
        if (preloaded) return;
        long t0 = System.nanoTime();
        initNative();
        for (String lang : languages()) {
            // model() throws when a language cannot load, which aborts this method with preloaded
            // still false, so a later call starts over.
            if (BridgeConfig.boolProp("speech.preload", true)) model(lang);
        }
        SileroVad.load();
        String dn = BridgeConfig.prop("speech.denoise", "rnnoise");
        if ("deepfilter".equals(dn)) DeepFilterDenoiser.load();
        // Warm a free-dictation recognizer for each loaded language.
        if (BridgeConfig.boolProp("speech.preload", true)) {
            for (String lang : languages()) {
                if (MODELS.containsKey(lang)) topUp(key(lang, null), lang, null);
            }
        }
        if (BridgeConfig.boolProp("speech.tts.preload", true)) PiperTts.warm();
        preloaded = true;
        LOG.info("Speech engine ready in {} ms (languages {}, vad {}, rnnoise {})",
                (System.nanoTime() - t0) / 1_000_000, MODELS.keySet(),
                SileroVad.available(), RnnoiseDenoiser.available());
    }

    /** True once the engine or any model is in RAM. */
    public static boolean loaded() {
        return preloaded || !MODELS.isEmpty();
    }

    // ------------------------------------------------------------------ idle lifecycle

    /** A session opened. A soft release waits until it closes. */
    static void sessionOpened() {
        SESSIONS.incrementAndGet();
    }

    /** A session closed. Runs a release that was deferred while sessions were open. */
    static void sessionClosed() {
        // The count is clamped at zero in the same atomic step, so an unmatched close cannot leave
        // it negative and block soft releases forever, and a session opened meanwhile still counts.
        if (SESSIONS.updateAndGet(n -> Math.max(0, n - 1)) == 0) {
            lastSessionEnd = System.currentTimeMillis();
            // A soft release requested while sessions were open fires now.
            if (releaseWhenIdle) release(false);
        }
    }

    /**
     * Drop the voice models and their cached pools from RAM. Unless forced, refuses while any
     * session is open and instead releases once the last one closes.
     */
    public static synchronized boolean release(boolean force) {
        if (!force && SESSIONS.get() > 0) {
            releaseWhenIdle = true;
            return false;
        }
        releaseWhenIdle = false;
        boolean had = loaded();
        // Recognizers are closed before the models they were built from; a failing close is
        // ignored so the rest are still freed.
        synchronized (SPARES) {
            for (Deque<Recognizer> d : SPARES.values()) {
                for (Recognizer r : d) try { r.close(); } catch (Throwable ignore) {}
            }
            SPARES.clear();
        }
        synchronized (MODELS) {
            for (Model m : MODELS.values()) try { m.close(); } catch (Throwable ignore) {}
            MODELS.clear();
            MODEL_LOAD_MS.clear();
        }
        SileroVad.unload();
        DeepFilterDenoiser.unload();
        OwwWake.unload();
        PiperTts.stop();
        preloaded = false;
        if (had) LOG.info("Voice models released");
        return had;
    }

    /** Release if voice entry has been idle for {@code idleMs}. */
    public static boolean releaseIfIdle(long idleMs) {
        // These checks run without the lock; release(false) repeats the session check itself.
        if (!loaded() || SESSIONS.get() > 0) return false;
        if (System.currentTimeMillis() - lastSessionEnd < idleMs) return false;
        return release(false);
    }

    private static boolean installed() {
        for (String lang : languages()) {
            String p = BridgeConfig.prop("speech.model." + lang, "");
            if (!p.isEmpty() && new File(p).isDirectory()) return true;
        }
        return false;
    }

    private static synchronized void initNative() {
        // A failure is remembered and never retried for the life of the process.
        if (nativeReady || nativeError != null) return;
        try {
            LibVosk.setLogLevel(LogLevel.WARNINGS);
            nativeReady = true;
        } catch (Throwable t) {
            nativeError = "Speech library is missing: " + t.getMessage();
            LOG.warn(nativeError, t);
        }
    }

    /** Languages the bridge will recognize, from {@code speech.languages}. */
    public static List<String> languages() {
        List<String> out = new ArrayList<>();
        for (String s : BridgeConfig.prop("speech.languages", "en-IN").split(",")) {
            if (!s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }

    static Model model(String lang) {
        // Double-checked: the lock-free read serves loaded models, and the second read under the
        // lock stops two threads loading the same model.
        Model m = MODELS.get(lang);
        if (m != null) return m;
        synchronized (MODELS) {
            m = MODELS.get(lang);
            if (m != null) return m;
            initNative();
            if (!nativeReady) throw new IllegalStateException(nativeError);
            String path = BridgeConfig.prop("speech.model." + lang, "");
            if (path.isEmpty() || !new File(path).isDirectory()) {
                String err = "No speech model installed for " + lang
                        + (path.isEmpty() ? "" : " at " + new File(path).getAbsolutePath());
                // Kept for status() until a later load of this language succeeds.
                MODEL_ERRORS.put(lang, err);
                throw new IllegalStateException(err);
            }
            long t = System.nanoTime();
            try {
                m = new Model(new File(path).getAbsolutePath());
            } catch (Exception e) {
                MODEL_ERRORS.put(lang, "Speech model for " + lang + " could not load: "
                        + e.getMessage());
                throw new IllegalStateException(MODEL_ERRORS.get(lang));
            }
            MODEL_LOAD_MS.put(lang, (System.nanoTime() - t) / 1_000_000);
            MODEL_ERRORS.remove(lang);
            MODELS.put(lang, m);
            LOG.info("Speech model {} loaded in {} ms", lang, MODEL_LOAD_MS.get(lang));
            return m;
        }
    }

    // ------------------------------------------------------------------ vocabulary

    /**
     * Split a vocabulary against the model's own words. When the check is unavailable every
     * entry counts as known.
     *
     * @return {known, unknown} each trimmed, lower-cased, in first-seen order
     */
    static List<List<String>> splitVocab(String lang, List<String> words) {
        List<String> known = new ArrayList<>();
        List<String> oov = new ArrayList<>();
        Model m = model(lang);
        boolean check = true;
        try {
            // Probes with a common word; if the lookup throws at all, the check is off and every
            // entry counts as known.
            VoskText.findWord(m, "a");
        } catch (Throwable t) {
            check = false;
            LOG.warn("Vocabulary check unavailable: {}", t.getMessage());
        }
        for (String w : words) {
            String s = w == null ? "" : w.trim().toLowerCase();
            if (s.isEmpty()) continue;
            if ("[unk]".equals(s) || !check) { known.add(s); continue; }
            boolean ok = true;
            // Every token of a phrase must be in the dictionary for the phrase to be recognizable.
            for (String part : s.split("\\s+")) {
                if (VoskText.findWord(m, part) < 0) { ok = false; break; }
            }
            (ok ? known : oov).add(s);
        }
        List<List<String>> r = new ArrayList<>();
        r.add(known);
        r.add(oov);
        return r;
    }

    /** The grammar as a JSON array of phrases for Vosk, with [unk] appended when missing. */
    static String grammarJson(List<String> words) {
        // Null means free dictation and keeps its own key; an empty list instead yields the
        // grammar ["[unk]"].
        if (words == null) return null;
        JSONArray a = new JSONArray();
        boolean unk = false;
        for (String w : words) {
            String s = w == null ? "" : w.trim().toLowerCase();
            if (s.isEmpty()) continue;
            if ("[unk]".equals(s)) unk = true;
            a.put(s);
        }
        // For example ["Yes", " no "] becomes ["yes","no","[unk]"]; duplicates and order are kept.
        if (!unk) a.put("[unk]");
        return a.toString();
    }

    /** Stable key for a grammar, so two sessions declaring the same words share one pool. */
    static String key(String lang, String grammarJson) {
        // For example "en-IN|free" or "en-IN|" plus 40 hex digits; the same words in another order
        // hash to a different key.
        return lang + "|" + (grammarJson == null ? "free" : sha1(grammarJson));
    }

    private static String sha1(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // Falls back to the string's hash code in hex, which still gives one key per grammar
            // within this process.
            return Integer.toHexString(s.hashCode());
        }
    }

    // ------------------------------------------------------------------ recognizer pool

    private static Recognizer build(String lang, String grammarJson) throws Exception {
        Model m = model(lang);
        long t = System.nanoTime();
        Recognizer r;
        if (grammarJson == null) {
            r = new Recognizer(m, RATE);
        } else if (grammarJson.matches("\\A\\p{ASCII}*\\z")) {
            // Pure-ASCII grammar goes to the library's constructor directly.
            r = new Recognizer(m, RATE, grammarJson);
        } else {
            r = VoskText.grammarRecognizer(m, RATE, grammarJson);
        }
        // Word-level results.
        r.setWords(true);
        // Stored under the pool key and overwritten by each build; buildMs() reports -1 until the
        // first one.
        BUILD_MS.put(key(lang, grammarJson), (System.nanoTime() - t) / 1_000_000);
        return r;
    }

    /** Keep warm recognizers ready for a key, off the audio path. */
    private static void topUp(String key, String lang, String grammarJson) {
        // A negative setting counts as zero; with zero this only registers the key and builds
        // nothing.
        int want = Math.max(0, BridgeConfig.intProp("speech.recognizer.spares", 1));
        synchronized (SPARES) {
            Deque<Recognizer> d = SPARES.get(key);
            if (d == null) {
                d = new ArrayDeque<>();
                SPARES.put(key, d);
                // A new key goes in last, so eviction drops the oldest ones, never this one.
                evict();
            }
            // Only one build is queued per call even when more spares are wanted; the builder
            // checks the count again before shelving.
            if (d.size() >= want) return;
        }
        BUILD.submit(() -> {
            try {
                Recognizer r = build(lang, grammarJson);
                synchronized (SPARES) {
                    Deque<Recognizer> d = SPARES.get(key);
                    // The key may have been evicted while we built; then there is no shelf for it.
                    if (d == null || d.size() >= want) r.close(); else d.add(r);
                }
            } catch (Exception e) {
                LOG.warn("Could not prepare a recognizer for {}: {}", lang, e.getMessage());
            }
        });
    }

    /** Keep the pool bounded, dropping least-recently-used vocabularies. Caller holds SPARES. */
    private static void evict() {
        // With MAX_KEYS 6, registering a seventh key closes every spare of the oldest key.
        while (SPARES.size() > MAX_KEYS) {
            String first = SPARES.keySet().iterator().next();
            for (Recognizer r : SPARES.remove(first)) r.close();
        }
    }

    /** Take a recognizer for a session, a warm one when the pool has it. */
    static CompletableFuture<Recognizer> recognizer(String lang, List<String> words) {
        String g = grammarJson(words);
        String k = key(lang, g);
        Recognizer ready = null;
        synchronized (SPARES) {
            // Removing and re-putting the key moves it to the end of the insertion order, which is
            // how this map tracks least-recently-used vocabularies.
            Deque<Recognizer> d = SPARES.remove(k);
            if (d != null) {
                // Null when the shelf is empty; the session then takes the cold path.
                ready = d.poll();
                SPARES.put(k, d); // refresh LRU
            }
        }
        if (ready != null) {
            topUp(k, lang, g);
            return CompletableFuture.completedFuture(ready);
        }
        // Cold: build for this session now, on the build pool, and warm the next one.
        CompletableFuture<Recognizer> f = new CompletableFuture<>();
        BUILD.submit(() -> {
            // The session's future completes before the top-up is queued, so a session never waits
            // for its spare to be built.
            try { f.complete(build(lang, g)); } catch (Throwable t) { f.completeExceptionally(t); }
            topUp(k, lang, g);
        });
        return f;
    }

    static long buildMs(String lang, List<String> words) {
        Long v = BUILD_MS.get(key(lang, grammarJson(words)));
        return v == null ? -1 : v;
    }

    // ------------------------------------------------------------------ status

    public static JSONObject status() throws Exception {
        JSONObject st = new JSONObject();
        st.put("enabled", enabled());
        // True when the native library loaded and a model is in RAM or a model directory is
        // configured.
        st.put("available", nativeError == null && (!MODELS.isEmpty() || installed()));
        st.put("ready", preloaded);
        st.put("loaded", loaded());
        st.put("sessions", SESSIONS.get());
        if (nativeError != null) st.put("reason", nativeError);

        JSONArray langs = new JSONArray();
        for (String lang : languages()) {
            JSONObject l = new JSONObject();
            l.put("code", lang);
            l.put("model", new File(BridgeConfig.prop("speech.model." + lang, "")).getName());
            l.put("loaded", MODELS.containsKey(lang));
            if (MODEL_LOAD_MS.containsKey(lang)) l.put("loadMs", MODEL_LOAD_MS.get(lang));
            if (MODEL_ERRORS.containsKey(lang)) l.put("reason", MODEL_ERRORS.get(lang));
            langs.put(l);
        }
        st.put("languages", langs);

        JSONObject dn = new JSONObject();
        dn.put("off", true);
        dn.put("rnnoise", RnnoiseDenoiser.available());
        dn.put("deepfilter", DeepFilterDenoiser.installed());
        st.put("denoisers", dn);
        st.put("defaultDenoiser", BridgeConfig.prop("speech.denoise", "rnnoise"));

        JSONObject vad = new JSONObject();
        vad.put("silero", SileroVad.available());
        if (!SileroVad.available() && SileroVad.unavailableReason() != null) {
            vad.put("reason", SileroVad.unavailableReason());
        }
        st.put("vad", vad);

        JSONObject wake = new JSONObject();
        wake.put("default", BridgeConfig.prop("speech.wake", "kws"));
        wake.put("kws", nativeReady);
        boolean oww = OwwWake.installed();
        wake.put("oww", oww);
        if (!oww && OwwWake.unavailableReason() != null) {
            wake.put("owwReason", OwwWake.unavailableReason());
        }
        wake.put("words", BridgeConfig.prop("speech.wake.words", "billy"));
        st.put("wake", wake);

        JSONObject tts = new JSONObject();
        boolean ttsOk = PiperTts.installed();
        tts.put("available", ttsOk);
        if (!ttsOk) tts.put("reason", PiperTts.unavailableReason());
        tts.put("voice", new File(BridgeConfig.prop("speech.tts.voice", "")).getName());
        st.put("tts", tts);

        st.put("defaults", SessionSettings.defaults().json());
        st.put("system", system());
        return st;
    }

    // ------------------------------------------------------------------ system meter

    /**
     * Machine capacity against what this bridge recommends. Warns, never refuses.
     */
    public static JSONObject system() throws Exception {
        JSONObject s = new JSONObject();
        int cores = Runtime.getRuntime().availableProcessors();
        double ramGb = -1;
        try {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            if (os instanceof com.sun.management.OperatingSystemMXBean) {
                // Bytes to GB with one decimal, e.g. 17179869184 bytes gives 16.0.
                ramGb = Math.round(((com.sun.management.OperatingSystemMXBean) os)
                        .getTotalPhysicalMemorySize() / 1073741824.0 * 10) / 10.0;
            }
        } catch (Throwable ignore) {}
        int minCores = BridgeConfig.intProp("speech.min.cores", 8);
        double minRam = BridgeConfig.doubleProp("speech.min.ram.gb", 8);

        s.put("logicalCores", cores);
        s.put("ramGb", ramGb);
        s.put("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        s.put("arch", System.getProperty("os.arch"));
        s.put("minCores", minCores);
        s.put("minRamGb", minRam);

        JSONArray warn = new JSONArray();
        if (cores < minCores) {
            warn.put("This PC has " + cores + " processor threads; " + minCores
                    + " are recommended");
        }
        // Allows 0.6 GB of slack against the reported total: with a minimum of 8, 7.6 GB passes
        // and 7.3 GB warns; -1 skips the check.
        if (ramGb > 0 && ramGb < minRam - 0.6) {
            warn.put("This PC has " + ramGb + " GB RAM; " + minRam + " GB is recommended");
        }
        s.put("meetsRecommended", warn.length() == 0);
        s.put("warnings", warn);
        return s;
    }
}
