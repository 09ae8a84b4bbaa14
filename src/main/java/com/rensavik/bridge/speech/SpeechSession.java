/*
 * Runs one websocket client's speech pipeline on a single worker thread. onText and onAudio queue
 * control actions and copied audio frames. The worker resamples the audio, optionally denoises it,
 * cuts it into 512-sample chunks and scores each chunk with Silero VAD or an energy gate. A
 * segmentation state machine turns chunks into utterances, feeds them to one recognizer lane per
 * configured language, and finish() sends final or dropped events. An optional wake detector gates
 * utterances until a command window opens. speech.config must come before speech.start, and speech
 * synthesis runs on a separate queue shared by all sessions.
 */
package com.rensavik.bridge.speech;

import com.rensavik.bridge.BridgeConfig;
import com.rensavik.bridge.Replies;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.websocket.Session;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vosk.Recognizer;

/**
 * Per-connection speech session: owns the recognizer(s), the audio pipeline and
 * all timing instrumentation.
 *
 * <p>Threading: one worker thread processes control messages and audio. Audio arrives on a websocket
 * IO thread, is copied, timestamped and queued, so a backlogged queue shows up as explicit queue lag.
 *
 * <p>Each utterance is decoded by one recognizer per configured language. Recognizers rebuilt
 * while speech is in progress are swapped in at the next utterance boundary.
 */
final class SpeechSession {

    private static final Logger LOG = LoggerFactory.getLogger(SpeechSession.class);

    /**
     * All durations (start, end silence, maximum length, preroll, partial interval) are counted in
     * chunks and converted with CHUNK_MS, so the two constants must stay in step: 512 samples at
     * 16 kHz is 32 ms.
     */
    private static final int CHUNK = 512;                    // 32 ms @ 16 kHz
    private static final double CHUNK_MS = 32.0;

    /**
     * event() sends while holding a lock on this object, so event sends from different threads do
     * not interleave.
     */
    private final Session ws;
    /**
     * Apart from stats, the mutable fields below are read and written only inside tasks running on
     * this thread, which is why they need no locking.
     */
    private final ExecutorService worker;
    private final StageStats stats = new StageStats();

    /**
     * configure() replaces this through merge(), and finishCalibration() changes its gateDb in
     * place.
     */
    private SessionSettings cfg = SessionSettings.defaults();

    /**
     * One lane per entry of cfg.langs(), in that order; lane 0 is the primary lane, whose endpoint
     * decides segmentation and whose text leads partial and final events.
     */
    private final List<Lane> lanes = new ArrayList<>();

    // Audio pipeline
    private Resampler toProc;                 // ingest rate -> 48k (denoise) or 16k (no denoise)
    /**
     * This is null when no denoiser is active, because audio then goes straight to 16 kHz in
     * toProc.
     */
    private Resampler procTo16;               // 48k -> 16k after the denoiser
    /**
     * A null dn means no denoising; a null vad makes onChunk fall back to the dB gate.
     */
    private AudioPreprocessor dn;
    private SileroVad vad;

    /**
     * Collects samples until one full denoiser frame is ready; dnFill counts them, and
     * buildPipeline clears it when the rate changes.
     */
    private final float[] dnBuf = new float[AudioPreprocessor.FRAME];   // 10 ms @ 48 kHz
    private int dnFill;
    /**
     * This buffer is reused for every chunk; onChunk reads it in place, and the next chunk does
     * not start filling until onChunk returns.
     */
    private final float[] chunk = new float[CHUNK];
    private int chunkFill;

    // Segmentation state
    private boolean listening;
    /**
     * Set between start and stop in push-to-talk mode; while set, every chunk goes to the
     * recognizers with no endpointing.
     */
    private boolean ptt;
    private boolean inSpeech;
    private int speechRun;          // consecutive speech chunks while waiting to arm
    private int silenceRun;         // consecutive non-speech chunks while in speech
    private int uttChunks;          // chunks since the utterance started (speech + trailing silence)
    private int uttSpeechChunks;    // chunks counted as speech in the current utterance
    /**
     * Incremented at each utterance start and copied into every speech, partial, final and dropped
     * event so the page can match them up.
     */
    private int seg;
    /**
     * Holds up to prerollMs of recent idle chunks, so the onset that arrived before speech was
     * confirmed still reaches the recognizers.
     */
    private final ArrayDeque<short[]> preroll = new ArrayDeque<>();
    /**
     * Recomputed from the levels window on every chunk by pushLevel; gate() builds on it unless a
     * fixed gateDb is set.
     */
    private double floorDb = -60;             // rolling noise floor estimate
    // rolling window of recent dB levels; the floor is a low percentile of
    // this, which equals the minimum when the level is steady but stays a
    // "quiet" estimate through bursts of speech.
    private double[] levels;
    /**
     * Scratch copy that pushLevel sorts, which leaves the ring order in levels undisturbed.
     */
    private double[] sortedLevels;
    private int levelPos;
    private int levelTick;
    private int sincePartial;       // 32 ms chunks since the last partial decode
    /**
     * Used for lag figures in finish() and onWake(), which measure from the arrival of the frame
     * being processed.
     */
    private long arrivalNs;         // arrival time of the most recent audio frame
    private boolean lagging;        // current frame was taken from a stale queue
    /**
     * speechStartNs feeds the wallMs timing; audioMs is the total ingested audio in ms and serves
     * as the clock for command window deadlines.
     */
    private long speechStartNs;
    private long audioMs;

    // Calibration
    private int calibrateLeft;

    // Wake word
    private WakeDetector wd;
    /**
     * Holds the wake setting that wd was built for. It starts empty so the first configure builds
     * a detector; it becomes "off" after a failed build, so a later configure asking again
     * retries.
     */
    private String wdKind = "";
    private boolean windowOpen;     // command window open since the last wake or page request
    /**
     * While true, the window does not time out and a recognised command does not close it.
     */
    private boolean heldWindow;
    private boolean wakeOnly;       // current utterance is only checked for the wake word
    /**
     * This is an audioMs value rather than wall time, so a backlogged queue does not shorten the
     * window.
     */
    private long windowUntilMs;
    /**
     * Holds wake-only chunks so that, once the wake word is found, onWake can replay the whole
     * utterance into the recognizers.
     */
    private final List<short[]> uttBuf = new ArrayList<>(); // current utterance, for catch-up

    // Speech synthesis (tts). One queue, honouring calls in order.
    private static final ExecutorService TTS = Executors.newSingleThreadExecutor(r -> {
        // Static, so synthesis requests from every session share one daemon thread and run one at
        // a time in submission order.
        Thread t = new Thread(r, "speech-tts");
        t.setDaemon(true);
        return t;
    });

    /**
     * Each session gets its own daemon worker, so a stuck session does not block others or keep
     * the JVM alive.
     */
    SpeechSession(Session ws) {
        this.ws = ws;
        this.worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "speech-session");
            t.setDaemon(true);
            return t;
        });
    }

    // ---- inbound ----------------------------------------------------------

    void onText(JSONObject msg) {
        // The message fields are read on the calling thread, and the action runs on the worker so
        // it is ordered with the audio frames queued before and after it.
        Object uid = msg.opt("uid");
        String action = msg.optString("action", "");
        JSONObject params = msg.optJSONObject("params");
        worker.submit(() -> {
            try {
                switch (action) {
                    case "speech.config" -> configure(uid, params);
                    case "speech.start" -> start(uid);
                    case "speech.stop" -> stop(uid);
                    case "speech.calibrate" -> calibrate(uid, params);
                    // Clears the segmentation state and recognizers, and installs any recognizer
                    // waiting for a boundary.
                    case "speech.reset" -> { resetUtterance(); Replies.result(ws, uid, new JSONObject().put("reset", true)); }
                    case "speech.stats" -> {
                        Replies.result(ws, uid, stats.json());
                        // The reply is built before clearing, so it carries the figures gathered
                        // so far.
                        if (params != null && params.optBoolean("clear")) stats.clear();
                    }
                    case "speech.window" -> window(uid, params);
                    case "speech.say" -> say(uid, params);
                    // Echoes the client's t together with the server clock st, which lets the page
                    // measure round trip and clock offset.
                    case "speech.ping" -> Replies.result(ws, uid, new JSONObject()
                            .put("t", params == null ? 0 : params.optLong("t"))
                            .put("st", System.currentTimeMillis()));
                    default -> Replies.error(ws, uid, "Unknown action: " + action);
                }
            } catch (Throwable t) {
                // Any failure becomes an error reply for that uid; a null message falls back to
                // the exception's class name.
                LOG.warn("Speech action {} failed", action, t);
                Replies.error(ws, uid, t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
            }
        });
    }

    /**
     * The arrival time is taken before copying, so queueLagMs includes the copy and all time spent
     * waiting in the worker queue.
     */
    void onAudio(ByteBuffer in) {
        long arrived = System.nanoTime();
        // Copies the frame into a buffer owned by the task, so the worker does not read the
        // caller's buffer after this returns; little-endian order makes getShort yield 16-bit PCM
        // samples.
        ByteBuffer b = ByteBuffer.allocate(in.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        b.put(in);
        b.flip();
        worker.submit(() -> {
            try { audio(b, arrived); }
            catch (Throwable t) {
                LOG.warn("Speech audio failed", t);
                // Audio has no request uid, so failures go out as an error event instead of a
                // reply.
                event("error", jo("message", String.valueOf(t.getMessage())));
            }
        });
    }

    void close() {
        // Teardown is queued behind pending work. After shutdown() further submits are rejected.
        // The caller counts the session closed only once the worker is done, so a release cannot
        // free the models under audio still being processed.
        worker.submit(() -> {
            // This runs on the worker after every earlier task, so no chunk is using a recognizer
            // or the denoiser while they are closed.
            for (Lane l : lanes) l.close();
            lanes.clear();
            if (wd != null) { wd.close(); wd = null; }
            if (dn != null) { dn.close(); dn = null; }
        });
        worker.shutdown();
        try {
            // Waits at most 30 s; if the worker is still busy after that, close returns anyway.
            worker.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see that it was interrupted.
            Thread.currentThread().interrupt();
        }
    }

    // ---- control ----------------------------------------------------------

    private void configure(Object uid, JSONObject params) throws Exception {
        // t0 times the whole configure, including blocking recognizer builds, for prepareMs.
        long t0 = System.nanoTime();
        SessionSettings next = cfg.merge(params);
        // Rebuilds the pipeline on first configure or when rate or denoiser changes; otherwise
        // resampler state and partly filled buffers carry over.
        boolean pipe = toProc == null || next.rate != cfg.rate || !next.denoise.equals(cfg.denoise);
        cfg = next;
        if (pipe) buildPipeline();

        JSONObject r = cfg.json();
        // Lanes follow langs; a grammar change that is still building while a
        // recognizer exists completes in the background.
        List<String> want = cfg.langs();
        // Lanes for languages still wanted are kept with their recognizers; the rest are closed
        // here.
        List<Lane> keep = new ArrayList<>();
        for (Lane l : lanes) {
            if (want.contains(l.lang)) keep.add(l);
            else l.close();
        }
        lanes.clear();
        JSONArray laneInfo = new JSONArray();
        boolean anyBackground = false;
        for (String lang : want) {
            Lane lane = null;
            // Reusing the existing Lane object keeps its recognizer and key, so an unchanged
            // grammar costs nothing.
            for (Lane e : keep) if (e.lang.equals(lang)) lane = e;
            if (lane == null) lane = new Lane(lang);
            lanes.add(lane);
            List<String> g = cfg.grammarFor(lang);
            List<String> words = null;
            JSONObject li = new JSONObject().put("lang", lang);
            if (g != null) {
                long v0 = System.nanoTime();
                // splitVocab returns two lists: the first becomes the grammar words and their
                // count, the second is stored as lane.oov.
                List<List<String>> split = SpeechEngine.splitVocab(lang, g);
                words = split.get(0);
                lane.known = words.size();
                lane.oov = split.get(1);
                li.put("grammarWords", words.size())
                        .put("oovCount", lane.oov.size())
                        .put("vocabCheckMs", (System.nanoTime() - v0) / 1_000_000);
                JSONArray oov = new JSONArray();
                // At most 300 entries of lane.oov go into the reply, which keeps large lists from
                // bloating it.
                for (int i = 0; i < Math.min(300, lane.oov.size()); i++) oov.put(lane.oov.get(i));
                li.put("oov", oov);
            } else {
                // Without a grammar, words stays null for this language and the reply marks the
                // lane as free.
                li.put("grammarWords", 0).put("free", true);
            }
            // The key combines language and grammar JSON; if it equals the lane's current key, the
            // lane's recognizer already fits and nothing is rebuilt.
            String k = SpeechEngine.key(lang, SpeechEngine.grammarJson(words));
            if (!k.equals(lane.key)) {
                lane.key = k;
                lane.words = words;
                CompletableFuture<Recognizer> f = SpeechEngine.recognizer(lang, words);
                // Background swap happens only when the lane already has a recognizer to keep
                // using and the build is still running; otherwise configure blocks below.
                if (lane.rec != null && !f.isDone()) {
                    // Keep using the current recognizer; the new one is offered to the
                    // lane once built, if the lane still wants it.
                    Lane fl = lane;
                    // This callback runs on whatever thread completes the future, so it hands the
                    // result to the worker before touching lane state.
                    f.whenComplete((got, err) -> {
                        try {
                            worker.submit(() -> {
                                // A failed build is reported; the lane keeps its recognizer and
                                // forgets the failed grammar's key, so a later config with it
                                // builds again. Between submitting the build and getting it back,
                                // a later config may have changed this lane's grammar or removed
                                // the lane. In that case the new recognizer is stale and is closed
                                // rather than offered.
                                if (err != null) {
                                    // Clearing the key only if it is still this build's key keeps
                                    // a newer grammar's key intact.
                                    if (k.equals(fl.key)) fl.key = null;
                                    event("warning", jo("message", "Recognizer for " + fl.lang
                                            + " could not be built: " + err.getMessage()));
                                } else if (k.equals(fl.key) && lanes.contains(fl)) {
                                    // The flag lets the lane install the recognizer at once only
                                    // when no utterance is running; otherwise it waits for
                                    // swapPending at the next boundary.
                                    fl.offer(got, !inSpeech && !ptt);
                                } else got.close();
                            });
                        } catch (RejectedExecutionException closed) {
                            // The session closed before the build came back; nothing will use it.
                            if (got != null) got.close();
                        }
                    });
                    li.put("swap", "background");
                    anyBackground = true;
                } else {
                    // First build, or the recognizer is already built - wait for it.
                    lane.offer(f.get(120, TimeUnit.SECONDS), !inSpeech && !ptt);
                    // A non-null pending means offer held the recognizer back because an utterance
                    // was running.
                    li.put("swap", lane.pending == null ? "now" : "next-utterance");
                }
            }
            li.put("recognizerBuildMs", SpeechEngine.buildMs(lang, words));
            laneInfo.put(li);
        }
        r.put("lanes", laneInfo);
        // Runs after the lanes are rebuilt, because setupWake checks whether any lane exists when
        // choosing the kws language.
        setupWake(r);
        r.put("swap", anyBackground ? "background" : "ready");
        r.put("prepareMs", (System.nanoTime() - t0) / 1_000_000);
        r.put("denoiser", dn == null ? "off" : dn.name());
        r.put("vad", vad == null ? "energy" : "silero");
        Replies.result(ws, uid, r);
    }

    /** (Re)builds the wake word detector when the setting changed. */
    private void setupWake(JSONObject r) throws Exception {
        // The detector is rebuilt only when the wake setting differs from the one it was built
        // for.
        if (!cfg.wake.equals(wdKind)) {
            if (wd != null) { wd.close(); wd = null; }
            wdKind = cfg.wake;
            try {
                if ("kws".equals(cfg.wake)) {
                    // Uses "en-IN" when there are no lanes; otherwise it uses the first entry of
                    // SpeechEngine.languages().
                    String lang = lanes.isEmpty() ? "en-IN" : SpeechEngine.languages().get(0);
                    wd = new VoskKwsWake(lang);
                } else if ("oww".equals(cfg.wake)) {
                    wd = new OwwWake();
                }
            } catch (Throwable t) {
                // Any failure leaves wake detection off for now, with a warning event rather than
                // a failed configure.
                wd = null;
                wdKind = "off";
                event("warning", jo("message", "Wake word " + cfg.wake + " is not available: " + t.getMessage()));
            }
            // A new detector starts with the window closed and no wake-only utterance pending.
            windowOpen = false;
            wakeOnly = false;
        }
        r.put("wakeDetector", wd == null ? "off" : wd.name());
    }

    /** The page opened or closed the command window. */
    private void window(Object uid, JSONObject p) throws Exception {
        // With no params, the window opens for 6000 ms of audio with reason "page".
        boolean open = p == null || p.optBoolean("open", true);
        if (open) {
            windowOpen = true;
            // The deadline counts ingested audio ms, matching the timeout check in onChunk.
            windowUntilMs = audioMs + (p == null ? 6000 : p.optInt("ms", 6000));
            event("window", new JSONObject().put("state", "open")
                    .put("reason", p == null ? "page" : p.optString("reason", "page")));
        } else {
            windowOpen = false;
            event("window", new JSONObject().put("state", "closed").put("reason", "page"));
        }
        Replies.result(ws, uid, new JSONObject().put("open", windowOpen));
    }

    /**
     * Synthesis runs on the TTS queue, so the worker keeps processing audio while it runs; the
     * reply is matched by uid.
     */
    private void say(Object uid, JSONObject p) {
        final String text = p == null ? "" : p.optString("text", "").trim();
        TTS.submit(() -> {
            try {
                // Validation failures are thrown so the catch below turns them into error replies.
                if (text.isEmpty()) throw new IllegalArgumentException("Nothing to say");
                if (!ttsAllows(text)) throw new IllegalArgumentException(
                        "Voice replies in this language are not available yet");
                long t0 = System.nanoTime();
                byte[] wav = PiperTts.wav(text);
                double ms = (System.nanoTime() - t0) / 1e6;
                stats.add("ttsMs", ms);
                // Bytes 24 to 27 of the standard 44-byte WAV header hold the sample rate in
                // little-endian order, and the PCM data is taken from offset 44, which relies on
                // that header layout.
                int rate = (wav[24] & 0xff) | (wav[25] & 0xff) << 8
                        | (wav[26] & 0xff) << 16 | (wav[27] & 0xff) << 24;
                byte[] pcm = Arrays.copyOfRange(wav, 44, wav.length);
                Replies.result(ws, uid, new JSONObject()
                        .put("rate", rate)
                        .put("pcm16Base64", Base64.getEncoder().encodeToString(pcm))
                        .put("synthMs", r2(ms))
                        .put("audioMs", (pcm.length / 2) * 1000 / Math.max(1, rate)));
            } catch (Throwable t) {
                Replies.error(ws, uid, t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
            }
        });
    }

    /** TTS only speaks English: devanagari text is refused. */
    private static boolean ttsAllows(String text) {
        // Refuses any character in U+0900 to U+097F. Otherwise it allows text only if the
        // speech.tts.languages property lists "en", trimmed and case-insensitive; the default is
        // "en".
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '\u0900' && c <= '\u097F') {
                return false; // no voice for devanagari
            }
        }
        for (String l : BridgeConfig.prop("speech.tts.languages", "en").split(",")) {
            if (l.trim().equalsIgnoreCase("en")) {
                return true;
            }
        }
        return false;
    }

    /** Promotes any recognizer that was held back until an utterance boundary. */
    private void swapPending() {
        // Called only at utterance boundaries (resetUtterance and finish), so recognizers are not
        // replaced partway through decoding.
        for (Lane l : lanes) l.swap();
    }

    /**
     * Every lane must hold a built recognizer; start refuses until then, and feed calls rec on
     * each lane without null checks.
     */
    private boolean ready() {
        if (lanes.isEmpty()) return false;
        for (Lane l : lanes) if (l.rec == null) return false;
        return true;
    }

    /**
     * Closes any previous denoiser before building the one named by cfg.denoise; other names leave
     * dn null.
     */
    private void buildPipeline() {
        if (dn != null) { dn.close(); dn = null; }
        String d = cfg.denoise;
        try {
            if ("rnnoise".equals(d)) dn = new RnnoiseDenoiser();
            else if ("deepfilter".equals(d)) dn = new DeepFilterDenoiser();
        } catch (Throwable t) {
            LOG.warn("Denoiser {} unavailable: {}", d, t.getMessage());
            event("warning", jo("message",
                    "Noise filter " + d + " is not available on this computer; continuing without it"));
            dn = null;
        }
        // With a denoiser, two resamplers surround it; without one, a single stage goes straight
        // to SpeechEngine.RATE.
        if (dn != null) {
            toProc = new Resampler(cfg.rate, AudioPreprocessor.SAMPLE_RATE);
            procTo16 = new Resampler(AudioPreprocessor.SAMPLE_RATE, SpeechEngine.RATE);
        } else {
            toProc = new Resampler(cfg.rate, SpeechEngine.RATE);
            procTo16 = null;
        }
        // Partly filled buffers are dropped, because their samples belong to the old rate or
        // chain.
        dnFill = 0;
        chunkFill = 0;
        // Silero is built once per session and kept across pipeline rebuilds; if it fails, the
        // session uses the energy gate.
        if (vad == null) {
            try { vad = new SileroVad(); } catch (Throwable t) { vad = null; }
        }
    }

    private void start(Object uid) throws Exception {
        if (!ready()) throw new IllegalStateException("Send speech.config first");
        // Push-to-talk opens an utterance at once; other modes only arm VAD segmentation through
        // listening.
        if ("ptt".equals(cfg.mode)) {
            resetUtterance();
            ptt = true;
            inSpeech = true;
            seg++;
            uttChunks = 0;
            uttSpeechChunks = 0;
            speechStartNs = System.nanoTime();
            event("speech", jo("state", "start").put("seg", seg));
        } else {
            listening = true;
        }
        Replies.result(ws, uid, new JSONObject().put("listening", true).put("mode", cfg.mode));
    }

    private void stop(Object uid) throws Exception {
        // In push-to-talk mode the utterance ends on release; otherwise an utterance in progress
        // is finalized as "pause".
        if (ptt) {
            // Flush the partly filled chunk so the tail reaches the recognizers.
            if (chunkFill > 0) {
                short[] s = new short[chunkFill];
                for (int i = 0; i < chunkFill; i++) s[i] = clip(chunk[i]);
                // These samples are under 512, fewer than one chunk, so they bypass onChunk and go
                // straight to the recognizers.
                for (Lane l : lanes) l.rec.acceptWaveForm(s, s.length);
                chunkFill = 0;
            }
            ptt = false;
            // force is true, so a release reports whatever was recognised even if it is shorter
            // than minSpeechMs.
            finish("release", true);
        } else {
            if (inSpeech) finish("pause", false);
            listening = false;
            resetUtterance();
        }
        Replies.result(ws, uid, new JSONObject().put("listening", false));
    }

    private void calibrate(Object uid, JSONObject p) throws Exception {
        int ms = p == null ? 3000 : p.optInt("ms", 3000);
        // Converts to whole chunks, rounding up; for example, 3000 ms / 32 = 93.75, which becomes
        // 94 chunks.
        calibrateLeft = (int) Math.ceil(ms / CHUNK_MS);
        calibration = new ArrayList<>();
        Replies.result(ws, uid, new JSONObject().put("calibrating", true).put("ms", ms));
    }

    /**
     * Besides clearing the counters, resets every recognizer and installs pending recognizers,
     * since this is an utterance boundary.
     */
    private void resetUtterance() {
        inSpeech = false;
        speechRun = 0;
        silenceRun = 0;
        uttChunks = 0;
        uttSpeechChunks = 0;
        preroll.clear();
        sincePartial = 0;
        for (Lane l : lanes) {
            l.lastPartial = "";
            if (l.rec != null) l.rec.reset();
        }
        swapPending();
    }

    // ---- audio path -------------------------------------------------------

    private void audio(ByteBuffer b, long arrived) throws Exception {
        // There is no pipeline until the first speech.config, so audio arriving earlier is
        // dropped.
        if (toProc == null) return;
        // A running calibration lets audio through even while not listening.
        if (!listening && !ptt && calibrateLeft <= 0) return; // drop audio until asked to listen
        // arrivalNs records when this audio frame arrived from the socket; lag
        // samples are measured from it.
        arrivalNs = arrived;
        double queued = (System.nanoTime() - arrived) / 1e6;
        stats.add("queueLagMs", queued);
        // Frames that waited longer than the threshold (250 ms by default) skip partial decodes in
        // feed, so the worker can catch up.
        lagging = queued > BridgeConfig.intProp("speech.lag.skip.partials.ms", 250);

        int n = b.remaining() / 2;
        float[] in = new float[n];
        for (int i = 0; i < n; i++) in[i] = b.getShort();
        // Advances the audio clock per frame; for example, 480 samples at 48000 Hz adds 10 ms.
        audioMs += Math.round(n * 1000.0 / cfg.rate);

        long t = System.nanoTime();
        float[] p = toProc.process(in, n);
        stats.add("resampleInUs", (System.nanoTime() - t) / 1000.0);

        if (dn == null) {
            push16(p, p.length);
            return;
        }
        // Slices the resampled block into full denoiser frames; the remainder stays in dnBuf for
        // the next frame.
        int i = 0;
        while (i < p.length) {
            int take = Math.min(dnBuf.length - dnFill, p.length - i);
            System.arraycopy(p, i, dnBuf, dnFill, take);
            dnFill += take;
            i += take;
            if (dnFill == dnBuf.length) {
                long d0 = System.nanoTime();
                float[] clean = dn.process(dnBuf);
                stats.add("denoiseUsPer10ms", (System.nanoTime() - d0) / 1000.0);
                dnFill = 0;
                long r0 = System.nanoTime();
                float[] s16 = procTo16.process(clean, clean.length);
                stats.add("resampleOutUs", (System.nanoTime() - r0) / 1000.0);
                push16(s16, s16.length);
            }
        }
    }

    /** Buffers 16 kHz float audio into fixed 32 ms (512-sample) segmentation chunks. */
    private void push16(float[] s, int len) throws Exception {
        // Any remainder smaller than a chunk waits in chunk for the next call.
        int i = 0;
        while (i < len) {
            int take = Math.min(CHUNK - chunkFill, len - i);
            System.arraycopy(s, i, chunk, chunkFill, take);
            chunkFill += take;
            i += take;
            if (chunkFill == CHUNK) {
                // The fill count is reset before onChunk, so the next call starts a new chunk;
                // onChunk reads the full 512 samples still in chunk.
                chunkFill = 0;
                onChunk();
            }
        }
    }

    private void onChunk() throws Exception {
        // Every chunk's level enters the floor window, speech included; the low percentile in
        // pushLevel keeps the floor near the background.
        double db = levelDb(chunk);
        pushLevel(db);
        long v0 = System.nanoTime();
        float prob;
        if (vad != null) {
            prob = vad.probability(chunk);
            stats.add("vadUsPer32ms", (System.nanoTime() - v0) / 1000.0);
        } else {
            // Without Silero, the probability is 1 or 0 depending on the dB gate.
            prob = db >= gate() ? 1f : 0f;
        }

        if (calibrateLeft > 0) {
            // Calibration collects levels from any chunk during its countdown, whatever the mode.
            calibration.add(db);
            if (--calibrateLeft == 0) finishCalibration();
        }

        // A chunk counts as speech only when both the VAD probability and the level pass; with the
        // energy fallback this reduces to the gate alone.
        boolean speechy = prob >= cfg.vadThreshold && db >= gate();
        // A level event goes out every third chunk, about every 96 ms.
        if (++levelTick % 3 == 0) {
            event("level", new JSONObject().put("db", r1(db)).put("floorDb", r1(floorDb))
                    .put("gateDb", r1(gate())).put("vad", r2(prob)).put("speech", inSpeech));
        }

        if (ptt) {
            // Push-to-talk counts chunks for the timing figures but feeds every chunk and never
            // ends the utterance here.
            uttChunks++;
            if (speechy) uttSpeechChunks++;
            feed(toShort(chunk));
            return;
        }

        if (!listening) {
            if (!speechy) trackFloor(db);
            return;
        }

        // Command window timed out.
        if (wd != null && windowOpen && !inSpeech && audioMs > windowUntilMs && !heldWindow) {
            windowOpen = false;
            event("window", new JSONObject().put("state", "closed").put("reason", "timeout"));
        }
        // The "oww" detector scores every chunk.
        if (wd != null && cfg.wake.equals("oww")) {
            short[] s = toShort(chunk);
            long w0 = System.nanoTime();
            boolean hit = wd.accept(s);
            stats.add("wakeUsPer32ms", (System.nanoTime() - w0) / 1000.0);
            if (hit && inSpeech && wakeOnly) onWake();
        }

        if (!inSpeech) {
            if (!speechy) trackFloor(db);
            preroll.addLast(toShort(chunk));
            while (preroll.size() > Math.max(1, (int) Math.round(cfg.prerollMs / CHUNK_MS))) preroll.removeFirst();
            // Any non-speech chunk resets the run, so only consecutive speech chunks arm an
            // utterance.
            speechRun = speechy ? speechRun + 1 : 0;
            // For example, startMs 200 needs 7 consecutive chunks, because 7 × 32 = 224 reaches it
            // and 6 × 32 = 192 does not.
            if (speechRun * CHUNK_MS >= cfg.startMs) {
                inSpeech = true;
                seg++;
                speechStartNs = System.nanoTime();
                silenceRun = 0;
                uttChunks = 0;
                // The speech chunks that armed the utterance sit in preroll, so they already count
                // toward speechMs.
                uttSpeechChunks = speechRun;
                for (Lane l : lanes) l.lastPartial = "";
                // Without an open window the utterance is only checked for the wake word.
                wakeOnly = wd != null && !windowOpen;
                event("speech", jo("state", "start").put("seg", seg).put("wakeOnly", wakeOnly));
                if (wakeOnly) {
                    uttBuf.clear();
                    // Resets kws so its match starts at the beginning of this utterance.
                    if (cfg.wake.equals("kws")) wd.reset(); // the phrase kws matches starts here
                }
                // The preroll holds the current chunk too. After a kws hit here, onWake replays
                // the buffered part and clears wakeOnly, so the remaining preroll chunks go
                // straight to feed.
                while (!preroll.isEmpty()) {
                    uttChunks++;
                    short[] c = preroll.removeFirst();
                    if (wakeOnly) {
                        uttBuf.add(c);
                        if (cfg.wake.equals("kws") && kwsAccept(c)) onWake();
                    } else {
                        feed(c);
                    }
                }
            }
            return;
        }

        // These counters drive the end-silence and maximum-length checks below.
        uttChunks++;
        if (speechy) {
            silenceRun = 0;
            uttSpeechChunks++;
        } else silenceRun++;

        boolean endpoint = false;
        short[] cur = toShort(chunk);
        if (wakeOnly) {
            uttBuf.add(cur);
            if (cfg.wake.equals("kws") && kwsAccept(cur)) onWake();
        } else {
            // In a normal utterance, the chunk is decoded and lane 0's endpoint flag is kept.
            endpoint = feed(cur);
        }
        // For example, endSilenceMs 800 needs 25 consecutive non-speech chunks (25 × 32 = 800).
        boolean end = silenceRun * CHUNK_MS >= cfg.endSilenceMs;
        boolean max = uttChunks * CHUNK_MS >= cfg.maxUtteranceMs;
        if (wakeOnly) {
            // At the end of a wake-only utterance kws decides whether the wake
            // word was said; otherwise the utterance is dropped.
            if (!end && !max) return;
            // After a kws hit, onWake() clears wakeOnly and replays the buffer. The utterance is
            // then finalized with force, skipping the minimum-speech check.
            if (cfg.wake.equals("kws") && wd.finish()) onWake();
            else {
                // The dropped utterance is never fed to the recognizers, so only segmentation
                // state needs clearing.
                wakeOnly = false;
                inSpeech = false;
                speechRun = 0;
                silenceRun = 0;
                uttBuf.clear();
                event("dropped", new JSONObject().put("seg", seg).put("text", "")
                        .put("why", "no wake word")
                        .put("timing", new JSONObject().put("audioMs", audioMs)
                                .put("speechMs", (int) Math.round(uttSpeechChunks * CHUNK_MS))));
                uttChunks = 0;
                uttSpeechChunks = 0;
                return;
            }
            // After onWake the wake word itself may be the whole utterance, so force skips the
            // minimum-speech check.
            finish("vad", true);
            return;
        }
        // End silence takes priority; a recognizer endpoint counts only after at least one
        // non-speech chunk; maximum length ends the utterance last.
        if (end) finish("vad", false);
        else if (endpoint && silenceRun > 0) finish("endpoint", false);
        else if (max) finish("max", false);
    }

    /** Offers one chunk to the wake detector and records how long it took. */
    private boolean kwsAccept(short[] c) {
        long w0 = System.nanoTime();
        boolean hit = wd.accept(c);
        stats.add("wakeUsPer32ms", (System.nanoTime() - w0) / 1000.0);
        return hit;
    }

    /** The wake word matched: open the command window and catch up. */
    private void onWake() throws Exception {
        // Returns at once unless a wake-only utterance is open, so only the first hit in an
        // utterance opens the window and replays the buffer.
        if (!wakeOnly) return;
        wakeOnly = false;
        windowOpen = true;
        windowUntilMs = audioMs + cfg.commandWindowMs;
        // Measured from the arrival of the frame that produced the hit, so it includes queue time.
        double latency = (System.nanoTime() - arrivalNs) / 1e6;
        stats.add("wakeLagMs", latency);
        event("wake", new JSONObject().put("seg", seg).put("detector", wd.name())
                .put("score", r2(wd.score())).put("lagMs", r2(latency))
                .put("audioMs", audioMs).put("st", System.currentTimeMillis()));
        event("window", new JSONObject().put("state", "open").put("reason", "wake")
                .put("ms", cfg.commandWindowMs));
        // Keep a clip of the audio that triggered the wake.
        WakeClipRecorder.capture(uttBuf, wd.name(), wd.score());
        // Replay the buffered utterance into the recognizers.
        for (Lane l : lanes) {
            // The recognizers are reset before replay, so the catch-up starts from a clean state.
            l.rec.reset();
            l.lastPartial = "";
        }
        long f0 = System.nanoTime();
        // Replay goes through feed, so it may send partial events; endpoint flags returned during
        // replay are ignored.
        for (short[] c : uttBuf) feed(c);
        stats.add("wakeCatchUpMs", (System.nanoTime() - f0) / 1e6);
        uttBuf.clear();
    }

    /**
     * Every lane decodes the chunk, but only lane 0's endpoint is returned; when it signals an
     * endpoint, the partial decode is skipped.
     */
    private boolean feed(short[] s) throws Exception {
        long t = System.nanoTime();
        boolean ep = false;
        for (int i = 0; i < lanes.size(); i++) {
            boolean e = lanes.get(i).rec.acceptWaveForm(s, s.length);
            if (i == 0) ep = e;
        }
        stats.add("voskUsPer32ms", (System.nanoTime() - t) / 1000.0);
        if (ep) return true;

        // The counter keeps growing while lagging, so the next timely chunk decodes at once; for
        // example, 200 ms means every 7th chunk (224 ms).
        if (++sincePartial * CHUNK_MS >= cfg.partialIntervalMs && !lagging) {
            sincePartial = 0;
            long p0 = System.nanoTime();
            boolean changed = false;
            JSONArray alts = new JSONArray();
            for (Lane l : lanes) {
                String text = new JSONObject(VoskText.partialResult(l.rec)).optString("partial", "");
                if (!text.equals(l.lastPartial)) {
                    l.lastPartial = text;
                    changed = true;
                }
                alts.put(new JSONObject().put("lang", l.lang).put("text", l.lastPartial));
            }
            stats.add("partialUs", (System.nanoTime() - p0) / 1000.0);
            // An event is sent only if some lane's partial changed; its top-level text is lane
            // 0's, and every lane appears in alts.
            if (changed) {
                event("partial", new JSONObject().put("seg", seg).put("text", lanes.get(0).lastPartial)
                        .put("lang", lanes.get(0).lang).put("alts", alts));
            }
        }
        return false;
    }

    /**
     * Averages per-word confidence, counting a missing conf as 1.0; with no word list the
     * confidence is 0.0.
     */
    private JSONObject laneResult(Lane l) throws Exception {
        JSONObject res = new JSONObject(VoskText.finalResult(l.rec));
        String text = res.optString("text", "").trim();
        JSONArray words = new JSONArray();
        double confSum = 0;
        int confN = 0;
        JSONArray arr = res.optJSONArray("result");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject w = arr.getJSONObject(i);
                double c = w.optDouble("conf", 1.0);
                confSum += c;
                confN++;
                words.put(new JSONObject().put("w", w.optString("word")).put("c", r2(c))
                        .put("s", r2(w.optDouble("start"))).put("e", r2(w.optDouble("end"))));
            }
        }
        return new JSONObject().put("lang", l.lang).put("text", text)
                .put("conf", confN == 0 ? 0.0 : r2(confSum / confN)).put("words", words);
    }

    /**
     * Reads final results from all lanes first, then resets segmentation, then decides between a
     * final and a dropped event.
     */
    private void finish(String reason, boolean force) throws Exception {
        long t = System.nanoTime();
        List<JSONObject> results = new ArrayList<>();
        for (Lane l : lanes) results.add(laneResult(l));
        double finalizeMs = (System.nanoTime() - t) / 1e6;
        stats.add("finalizeMs", finalizeMs);

        // Chunk counts become ms; for example, 40 speech chunks gives 1280 ms.
        int speechMs = (int) Math.round(uttSpeechChunks * CHUNK_MS);
        int uttMs = (int) Math.round(uttChunks * CHUNK_MS);
        inSpeech = false;
        speechRun = 0;
        silenceRun = 0;
        preroll.clear();
        sincePartial = 0;
        boolean anyText = false;
        JSONArray alts = new JSONArray();
        // anyText looks at every lane, while alts holds only the lanes after the first.
        for (int i = 0; i < results.size(); i++) {
            if (!results.get(i).getString("text").isEmpty()) anyText = true;
            if (i > 0) alts.put(results.get(i));
        }
        for (Lane l : lanes) l.lastPartial = "";

        // Measured from the arrival of the frame whose chunk ended the utterance.
        double lagMs = (System.nanoTime() - arrivalNs) / 1e6;
        stats.add("lagMs", lagMs);

        JSONObject first = results.get(0);
        JSONObject timing = new JSONObject()
                .put("speechMs", speechMs)              // chunks counted as speech
                .put("utteranceMs", uttMs)              // speech + the trailing silence that ended it
                .put("endSilenceMs", "vad".equals(reason) ? cfg.endSilenceMs : 0)
                .put("finalizeMs", r2(finalizeMs))
                .put("lagMs", r2(lagMs))
                .put("wallMs", (System.nanoTime() - speechStartNs) / 1_000_000)
                .put("audioMs", audioMs)
                .put("st", System.currentTimeMillis());
        JSONObject ev = new JSONObject()
                .put("seg", seg)
                .put("lang", first.getString("lang"))
                .put("text", first.getString("text"))
                .put("conf", first.get("conf"))
                .put("words", first.get("words"))
                .put("alts", alts)
                .put("reason", reason)
                .put("timing", timing);

        // With an open command window, a bare wake word extends it; any other
        // recognised text closes it unless the page holds it open.
        if (wd != null && windowOpen) {
            // A bare wake word pushes the deadline out by another commandWindowMs; any other text
            // closes the window unless heldWindow is set.
            if (anyText && onlyWake(results)) {
                // Only the wake word was said: keep listening.
                windowUntilMs = audioMs + cfg.commandWindowMs;
                ev.put("wakeOnly", true);
            } else if (anyText && !heldWindow) {
                windowOpen = false;
                event("window", new JSONObject().put("state", "closed").put("reason", "command"));
            }
        }

        // For example, with minSpeechMs 300 an unforced utterance needs 10 speech chunks (320 ms);
        // anything else goes out as dropped with a reason.
        if (anyText && (force || speechMs >= cfg.minSpeechMs)) {
            event("final", ev);
        } else {
            ev.put("why", !anyText ? "nothing recognised" : "too short");
            event("dropped", ev);
        }

        uttChunks = 0;
        uttSpeechChunks = 0;
        // The counters are cleared only after the event is sent, and pending recognizers are
        // installed at this boundary.
        swapPending();
    }

    /** True when the recognised text is nothing but wake words. */
    private static boolean onlyWake(List<JSONObject> results) throws Exception {
        // Wake words come from the speech.wake.words property and are compared in lower case;
        // every word in every lane must be one of them, and text with no words gives false.
        Set<String> wake = new HashSet<>();
        for (String w : BridgeConfig.prop("speech.wake.words", "billy,billie").split(",")) {
            wake.add(w.trim().toLowerCase());
        }
        boolean any = false;
        for (JSONObject r : results) {
            for (String w : r.getString("text").split("\\s+")) {
                if (w.isEmpty()) continue;
                any = true;
                if (!wake.contains(w.toLowerCase())) return false;
            }
        }
        return any;
    }

    // ---- vad / calibration ------------------------------------------------

    private List<Double> calibration;

    /**
     * Takes the 20th percentile as the floor and the 90th as speech; with 94 levels, these are
     * indices 18 and 84 of the sorted list.
     */
    private void finishCalibration() throws Exception {
        List<Double> v = calibration;
        calibration = null;
        Collections.sort(v);
        double floor = v.get((int) (v.size() * 0.2));
        double speech = v.get(Math.min(v.size() - 1, (int) (v.size() * 0.9)));
        double frac = BridgeConfig.doubleProp("speech.calibrate.fraction", 0.35);
        JSONObject o = new JSONObject().put("floorDb", r1(floor)).put("speechDb", r1(speech));
        // Needs at least 10 dB between floor and speech; for example, floor -55, speech -25 and
        // fraction 0.35 give a gate of -44.5 dB.
        if (speech - floor >= 10) {
            cfg.gateDb = floor + (speech - floor) * frac;
            floorDb = floor;
            o.put("gateDb", r1(cfg.gateDb)).put("ok", true);
        } else {
            o.put("ok", false).put("message",
                    "Speech was not much louder than the background; keep the headset mic close and try again");
        }
        event("calibration", o);
    }

    /**
     * A fixed gateDb, whether configured or calibrated, wins; otherwise the gate is floor plus
     * margin, but not below minLevelDb, so floor -58 with margin 10 gives -48.
     */
    private double gate() {
        if (cfg.gateDb != null) return cfg.gateDb;
        return Math.max(cfg.minLevelDb, floorDb + cfg.gateMarginDb);
    }

    private void trackFloor(double db) {
        // Floor comes from the percentile update in pushLevel(); nothing to
        // smooth chunk by chunk here.
    }

    /** Records one chunk level and refreshes the noise floor estimate. */
    private void pushLevel(double db) {
        // The window is sized on first use from the speech.vad.floor.window.ms property (4000 ms
        // gives 125 chunks, at least 16) and prefilled with -60 dB, so the floor starts at -60.
        if (levels == null) {
            int n = Math.max(16, (int) Math.round(BridgeConfig.intProp("speech.vad.floor.window.ms", 4000) / CHUNK_MS));
            levels = new double[n];
            Arrays.fill(levels, -60);
            sortedLevels = new double[n];
        }
        // Ring buffer: each new level overwrites the oldest.
        levels[levelPos++ % levels.length] = db;
        System.arraycopy(levels, 0, sortedLevels, 0, levels.length);
        Arrays.sort(sortedLevels);
        double pct = BridgeConfig.doubleProp("speech.vad.floor.percentile", 0.15);
        // For example, 125 levels at percentile 0.15 gives index floor(18.75) = 18, the 19th
        // quietest level.
        floorDb = sortedLevels[(int) Math.min(levels.length - 1, Math.floor(pct * levels.length))];
    }

    /**
     * Returns dB relative to 16-bit full scale; an RMS of 3276.8 gives -20 dB, and an RMS below
     * 0.001 returns -100 so log10 never sees zero.
     */
    private static double levelDb(float[] s) {
        double acc = 0;
        for (float v : s) acc += v * v;
        double rms = Math.sqrt(acc / s.length);
        return rms < 1.0e-3 ? -100 : 20 * Math.log10(rms / 32768.0);
    }

    /**
     * Saturates at the 16-bit limits rather than wrapping, then rounds to the nearest integer.
     */
    private static short clip(float v) {
        if (v > 32767f) return 32767;
        if (v < -32768f) return -32768;
        return (short) Math.round(v);
    }

    private static short[] toShort(float[] f) {
        short[] s = new short[f.length];
        for (int i = 0; i < f.length; i++) s[i] = clip(f[i]);
        return s;
    }

    /**
     * r1 and r2 round to one and two decimal places for the JSON payloads.
     */
    private static double r1(double v) { return Math.round(v * 10) / 10.0; }

    private static double r2(double v) { return Math.round(v * 100) / 100.0; }

    /**
     * If put fails, this returns an empty object, so event() can still send the event name.
     */
    private static JSONObject jo(String k, Object v) {
        try {
            return new JSONObject().put(k, v);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Adds the event name to the body and sends it under the lock on ws, skipping closed sockets;
     * send failures are logged at debug level and otherwise ignored.
     */
    private void event(String name, JSONObject body) {
        try {
            body.put("event", name);
            synchronized (ws) {
                if (ws.isOpen()) ws.getBasicRemote().sendText(body.toString());
            }
        } catch (Exception e) {
            LOG.debug("Could not send speech event", e);
        }
    }
}
