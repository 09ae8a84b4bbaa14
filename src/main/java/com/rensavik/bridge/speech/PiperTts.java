package com.rensavik.bridge.speech;

import com.rensavik.bridge.BridgeConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local neural text-to-speech via piper. The engine process is started once and kept running;
 * each utterance is a JSON request on its input.
 */
final class PiperTts {

    private static final Logger LOG = LoggerFactory.getLogger(PiperTts.class);

    /** Most recent distinct answers kept, so a repeated reply costs no synthesis. */
    private static final int CACHE = 200;

    /**
     * Gives each request its own output file name within this process.
     */
    private static final AtomicLong SEQ = new AtomicLong();

    private static Process proc;
    private static BufferedReader out;
    private static OutputStream in;
    private static String error;

    private PiperTts() {
    }

    /** @return {@code true} when the voice is installed and its engine starts. */
    static synchronized boolean available() {
        return start();
    }

    /** @return {@code true} when the voice files are on disk, without starting the engine. */
    static synchronized boolean installed() {
        // A running engine counts as installed without checking the disk.
        if (proc != null && proc.isAlive()) return true;
        File exe = new File(BridgeConfig.prop(
                "speech.tts.piper", "models/speech/tts/piper/piper.exe"));
        File voice = new File(BridgeConfig.prop(
                "speech.tts.voice", "models/speech/tts/en_US-kristin-medium.onnx"));
        if (exe.isFile() && voice.isFile()) return true;
        // When both files are missing, the engine path is the one reported.
        error = "Voice replies are not installed (" + (!exe.isFile() ? exe.getAbsolutePath() : voice.getAbsolutePath()) + ")";
        return false;
    }

    /** @return why it is unavailable, or {@code null} when it is. */
    static synchronized String unavailableReason() {
        return error;
    }

    /**
     * The access-order flag makes this least-recently-used: a get refreshes an entry, and past 200
     * entries the least recently used one is dropped. It is guarded by the class lock.
     */
    private static final Map<String, byte[]> cache = new LinkedHashMap<String, byte[]>(64, 0.75f, true) {
        private static final long serialVersionUID = 1L;
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> e) {
            return size() > CACHE;
        }
    };

    private static File dir() {
        File d = new File(System.getProperty("java.io.tmpdir"), "rensavik-tts");
        d.mkdirs();
        return d;
    }

    private static boolean start() {
        // A live process is reused. A dead one is started again on the next call.
        if (proc != null && proc.isAlive()) return true;
        File exe = new File(BridgeConfig.prop("speech.tts.piper", "models/speech/tts/piper/piper.exe"));
        File voice = new File(BridgeConfig.prop("speech.tts.voice", "models/speech/tts/en_US-kristin-medium.onnx"));
        if (!exe.isFile() || !voice.isFile()) {
            error = "Voice replies are not installed (" + (!exe.isFile() ? exe.getAbsolutePath() : voice.getAbsolutePath()) + ")";
            return false;
        }
        try {
            ProcessBuilder pb = new ProcessBuilder(exe.getAbsolutePath(), "-m", voice.getAbsolutePath(),
                    "--json-input", "-q", "--length_scale", BridgeConfig.prop("speech.tts.length.scale", "0.9"));
            pb.directory(exe.getParentFile());
            // stderr goes to a log file that is appended across restarts, so the unread pipe
            // cannot fill and stall the engine.
            pb.redirectError(ProcessBuilder.Redirect.appendTo(new File(dir(), "piper.log")));
            proc = pb.start();
            final Process started = proc;
            // Every start adds a hook, so each started process is destroyed when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
            in = proc.getOutputStream();
            out = new BufferedReader(new InputStreamReader(
                    proc.getInputStream(), StandardCharsets.UTF_8));
            error = null;
            return true;
        } catch (Exception e) {
            error = "Voice replies could not start: " + e.getMessage();
            LOG.warn(error);
            return false;
        }
    }

    /** Synthesizes {@code text} to WAV bytes. */
    static synchronized byte[] wav(String text) throws Exception {
        // The key ignores case and surrounding spaces, so "OK " and "ok" share one entry, and the
        // audio of whichever came first serves both.
        String key = text.trim().toLowerCase();
        byte[] hit = cache.get(key);
        // The same array goes to every caller and stays in the cache, so writing to it changes
        // later replies.
        if (hit != null) return hit; // repeated reply: no synthesis
        if (!start()) throw new IllegalStateException(error);
        File f = new File(dir(), "say-" + SEQ.incrementAndGet() + ".wav");
        JSONObject req = new JSONObject()
                .put("text", text)
                .put("output_file", f.getAbsolutePath());
        in.write((req.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        // Exactly one line is read per request. Its content is ignored: its arrival is taken to
        // mean the file has been written.
        String line = out.readLine(); // wait for the engine's reply line
        // End of stream means the engine has exited. Dropping proc makes the next call start a new
        // one.
        if (line == null) {
            proc.destroy();
            proc = null;
            throw new IllegalStateException("Voice reply engine stopped");
        }
        byte[] b = Files.readAllBytes(f.toPath());
        f.delete();
        cache.put(key, b);
        return b;
    }

    /** Loads the voice now so the first real reply is immediate. */
    static synchronized void warm() {
        try {
            // This goes through the cache, so a later reply of "ok" is served without synthesis.
            wav("ok");
        } catch (Exception e) {
            LOG.info("Voice replies not warmed: {}", e.getMessage());
        }
    }

    /** Stops the engine. */
    static synchronized void stop() {
        if (proc != null) {
            proc.destroy();
            proc = null;
        }
    }
}
