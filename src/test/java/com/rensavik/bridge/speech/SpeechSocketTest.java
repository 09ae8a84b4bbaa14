/*
 * Runs the /speech WebSocket end to end against native libraries and models under target/stubs.
 * These are configured through system properties set before the bridge starts. Tests feed raw PCM
 * from recorded files as binary frames, then read back replies and the pushed events level,
 * speech, dropped, wake, window and calibration. They cover text to speech, dictation through
 * rnnoise, wake detection that saves clips, noise gate calibration, and loading and releasing the
 * engine's models.
 */
package com.rensavik.bridge.speech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rensavik.bridge.TestBridge;
import com.rensavik.bridge.WsClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /speech over the stand-ins scripts/test.sh builds under target/stubs (libvosk, librnnoise,
 * Piper on espeak-ng) with the npm Silero VAD and openWakeWord models and espeak-ng test audio.
 */
class SpeechSocketTest {

    private static final Path STUBS = Path.of("target/stubs").toAbsolutePath();
    /**
     * Temporary folder the wake capture writes clips into; the wake test waits for a file to
     * appear here.
     */
    private static Path clips;

    @BeforeAll
    static void start() throws Exception {
        clips = Files.createTempDirectory("wake-clips");
        // JNA reads this path when it loads the native libraries, so it is set before
        // TestBridge.start.
        System.setProperty("jna.library.path", STUBS.resolve("lib").toString());
        // The en-IN model path is an empty temporary folder.
        System.setProperty("rensavik.speech.model.en-IN", Files.createTempDirectory("vosk-model").toString());
        System.setProperty("rensavik.speech.vad.model", STUBS.resolve("models/silero_vad_v5.onnx").toString());
        System.setProperty("rensavik.speech.wake.oww.dir", STUBS.resolve("models").toString());
        System.setProperty("rensavik.speech.wake.oww.model", STUBS.resolve("models/hey_jarvis_v0.1.onnx").toString());
        System.setProperty("rensavik.speech.wake.words", "hey,jarvis");
        System.setProperty("rensavik.speech.wake.capture.enabled", "true");
        System.setProperty("rensavik.speech.wake.capture.dir", clips.toString());
        System.setProperty("rensavik.speech.tts.piper", Path.of("stubs/piper/piper").toAbsolutePath().toString());
        System.setProperty("rensavik.speech.tts.voice", STUBS.resolve("piper/en_US-espeak.onnx").toString());
        TestBridge.start();
    }

    /**
     * Sends an espeak-ng phrase as 16 kHz PCM in 100 ms frames, then a second of silence, and
     * waits (ping) until the session has worked through it, so no audio is left when it closes.
     */
    private static void speak(WsClient c, String phrase) throws Exception {
        byte[] pcm = Files.readAllBytes(STUBS.resolve("audio/" + phrase + ".raw"));
        // 3200 bytes is 100 ms of 16-bit PCM at 16 kHz: 16000 samples times 2 bytes times 0.1 s.
        // The last frame may be shorter.
        for (int i = 0; i < pcm.length; i += 3200) {
            c.sendBinary(Arrays.copyOfRange(pcm, i, Math.min(pcm.length, i + 3200)));
        }
        // Ten zero-filled frames of 100 ms make up the second of silence.
        for (int i = 0; i < 10; i++) c.sendBinary(new byte[3200]);
        result(c, "speech.ping", null);
    }

    private static JSONObject result(WsClient c, String action, JSONObject params) throws Exception {
        // Speech replies get 60 s instead of the default 20 s. A reply without result fails with
        // the whole reply in the message.
        JSONObject reply = c.call(action, params, 60_000);
        assertTrue(reply.has("result"), reply.toString());
        return reply.getJSONObject("result");
    }

    @Test
    void statusAndSayThroughPiper() throws Exception {
        try (WsClient c = WsClient.open("/speech")) {
            JSONObject st = result(c, "speech.status", null);
            assertTrue(st.getBoolean("available"));
            assertTrue(st.getJSONObject("tts").getBoolean("available"));
            assertTrue(st.getJSONObject("wake").getBoolean("oww"));
            JSONObject said = result(c, "speech.say", new JSONObject().put("text", "Your order is ready"));
            assertEquals(22050, said.getInt("rate"));
            assertTrue(said.getInt("audioMs") > 500, said.toString());
            // At 2 bytes per sample and 22050 samples per second, more than 22050 bytes is more
            // than half a second of audio, which fits the audioMs check.
            assertTrue(Base64.getDecoder().decode(said.getString("pcm16Base64")).length > 22050);
            // The escaped phrase yields an error instead of audio.
            assertEquals("Voice replies in this language are not available yet",
                    c.call("speech.say", new JSONObject().put("text", "\u0928\u092e\u0938\u094d\u0924\u0947"))
                            .getString("error"));
        }
    }

    @Test
    void dictationThroughRnnoiseEndsDropped() throws Exception {
        try (WsClient c = WsClient.open("/speech")) {
            // speech.start is refused until speech.config has been sent on this connection, and
            // config accepts only the listed wake values.
            assertEquals("Send speech.config first", c.call("speech.start", null).getString("error"));
            assertEquals("wake must be kws, oww or off",
                    c.call("speech.config", new JSONObject().put("wake", "always")).getString("error"));
            JSONObject cfg = result(c, "speech.config", new JSONObject().put("wake", "off").put("denoise", "rnnoise"));
            assertEquals("rnnoise", cfg.getString("denoiser"));
            assertEquals("silero", cfg.getString("vad"));
            result(c, "speech.start", null);
            speak(c, "please-open-the-sales-report");
            // Events are awaited in the order level, speech start, dropped. Each wait leaves other
            // messages queued, so their arrival order does not matter.
            assertTrue(c.event("level", 10_000).getDouble("db") < 0);
            assertEquals("start", c.event("speech", 10_000).getString("state"));
            JSONObject dropped = c.event("dropped", 10_000);
            // Speech is detected but the utterance ends dropped as nothing recognised, while its
            // timing still shows over 500 ms of speech.
            assertEquals("nothing recognised", dropped.getString("why"));
            assertTrue(dropped.getJSONObject("timing").getInt("speechMs") > 500, dropped.toString());
        }
    }

    @Test
    void heyJarvisWakesAndSavesTheClip() throws Exception {
        try (WsClient c = WsClient.open("/speech")) {
            JSONObject cfg = result(c, "speech.config", new JSONObject().put("wake", "oww").put("denoise", "off"));
            assertEquals("oww", cfg.getString("wakeDetector"));
            result(c, "speech.start", null);
            speak(c, "hey-jarvis");
            // The utterance is flagged wakeOnly, and a wake event scoring at least 0.5 and an open
            // window follow.
            assertTrue(c.event("speech", 10_000).getBoolean("wakeOnly"));
            JSONObject wake = c.event("wake", 10_000);
            assertTrue(wake.getDouble("score") >= 0.5, wake.toString());
            assertEquals("open", c.event("window", 5_000).getString("state"));
            // Waits up to 5 s, 50 times 100 ms, for the capture to write. The file name must then
            // be wake-, any text, -oww-, digits and .wav.
            for (int i = 0; i < 50 && !Files.list(clips).findAny().isPresent(); i++) Thread.sleep(100);
            assertTrue(Files.list(clips).anyMatch(f -> f.getFileName().toString().matches("wake-.*-oww-\\d+\\.wav")));
        }
    }

    @Test
    void calibrationOverSilenceThenSpeechSetsTheGate() throws Exception {
        try (WsClient c = WsClient.open("/speech")) {
            result(c, "speech.config", new JSONObject().put("wake", "off").put("denoise", "off"));
            // calibrate echoes the requested 2000 ms. The half second of silence sent next, five
            // frames of 100 ms, then the phrase, give it the floor and speech levels to measure.
            assertEquals(2000, result(c, "speech.calibrate", new JSONObject().put("ms", 2000)).getInt("ms"));
            for (int i = 0; i < 5; i++) c.sendBinary(new byte[3200]);
            speak(c, "please-open-the-sales-report");
            JSONObject cal = c.event("calibration", 10_000);
            assertTrue(cal.getBoolean("ok"), cal.toString());
            // The gate must fall strictly between the measured floor and speech levels.
            assertTrue(cal.getDouble("gateDb") > cal.getDouble("floorDb"));
            assertTrue(cal.getDouble("gateDb") < cal.getDouble("speechDb"));
        }
    }

    @Test
    void releaseWaitsForTheLastSessionAndIdleReleaseFreesTheModels() throws Exception {
        try (WsClient c = WsClient.open("/speech")) {
            result(c, "speech.config", new JSONObject().put("wake", "off"));
            // While this connection is open, release leaves the models loaded and answers released
            // false.
            JSONObject st = result(c, "speech.release", null);
            assertFalse(st.getBoolean("released"));
            assertTrue(st.getBoolean("loaded"));
        }
        try (WsClient c = WsClient.open("/speech")) {
            JSONObject st = result(c, "speech.status", null);
            // Once the first connection has closed, the models are freed without any call; loaded
            // is polled for up to 5 s until it turns false.
            for (int i = 0; i < 50 && st.getBoolean("loaded"); i++) {
                Thread.sleep(100);
                st = result(c, "speech.status", null);
            }
            assertFalse(st.getBoolean("loaded"));
            assertTrue(result(c, "speech.load", null).getBoolean("loaded"));
            // With a limit of 3,600,000 ms, one hour, the freshly loaded models are kept. A limit
            // of 0 frees them at once and returns true.
            assertFalse(SpeechEngine.releaseIfIdle(3_600_000));
            assertTrue(SpeechEngine.releaseIfIdle(0));
            assertFalse(result(c, "speech.status", null).getBoolean("loaded"));
        }
    }
}
