package com.rensavik.bridge.speech;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import com.rensavik.bridge.BridgeConfig;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Silero VAD over onnxruntime, fed frame-by-frame: each 512-sample 16 kHz
 * chunk in, a speech probability out, with the model state carried between
 * calls. The OrtSession is shared; all buffers and the state live in the
 * instance, so concurrent sessions do not interfere.
 */
final class SileroVad implements AutoCloseable {

  /** Samples per inference chunk (32 ms at 16 kHz). */
  static final int CHUNK = 512;
  /**
   * The last 64 samples of the previous chunk are prepended, so each run sees 576 samples.
   */
  private static final int CONTEXT = 64;

  private static volatile OrtSession shared;
  private static volatile String loadError;

  /** Loads the shared model. False - and a reason - when it is missing or the runtime will not start. */
  static synchronized boolean load() {
    // The method is synchronized, so concurrent first calls create only one session.
    if (shared != null) {
      return true;
    }
    final File model = new File(BridgeConfig.prop("speech.vad.model", "models/speech/silero_vad.onnx"));
    if (!model.isFile()) {
      loadError = "Silero VAD model not found at " + model.getAbsolutePath();
      return false;
    }
    try {
      final OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
      opts.setIntraOpNumThreads(1);
      opts.setInterOpNumThreads(1);
      shared = OrtEnvironment.getEnvironment().createSession(model.getAbsolutePath(), opts);
      return true;
    } catch (final Throwable error) {
      loadError = "Silero VAD could not start: " + error.getMessage();
      return false;
    }
  }

  /** True while the shared model is loaded. */
  static boolean available() {
    return shared != null;
  }

  /** Drops the shared model so the next {@link #load()} re-reads it from disk. */
  static synchronized void unload() {
    // The field is cleared before close, so available() reports false while the old session shuts
    // down.
    final OrtSession session = shared;
    shared = null;
    loadError = null;
    if (session != null) {
      try {
        session.close();
      } catch (final Throwable ignored) {
        // best effort
      }
    }
  }

  /** Why the model is unavailable, or null. */
  static String unavailableReason() {
    return loadError;
  }

  private final OrtEnvironment env = OrtEnvironment.getEnvironment();
  private final FloatBuffer input = direct(CONTEXT + CHUNK);
  private final FloatBuffer state = direct(2 * 1 * 128);
  private final LongBuffer sr = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder()).asLongBuffer();
  private final float[] context = new float[CONTEXT];

  SileroVad() {
    if (!load()) {
      throw new IllegalStateException(loadError);
    }
    // The rate is fixed at 16 kHz, so callers must resample before feeding chunks.
    sr.put(0, SpeechEngine.RATE);
  }

  private static FloatBuffer direct(final int floats) {
    return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
  }

  /** Zeroes the recurrent state and the carried context. */
  void reset() {
    // Indexed put leaves the buffer position at 0 for the next tensor.
    for (int index = 0; index < state.capacity(); index++) {
      state.put(index, 0f);
    }
    Arrays.fill(context, 0f);
  }

  /** Speech probability for one {@link #CHUNK} of PCM16-range samples at 16 kHz. */
  float probability(final float[] chunk) {
    for (int index = 0; index < CONTEXT; index++) {
      input.put(index, context[index]);
    }
    for (int index = 0; index < CHUNK; index++) {
      // Division by 32768 maps the PCM16 range to [-1, 1). For example, 16384 becomes 0.5.
      input.put(CONTEXT + index, chunk[index] / 32768f);
    }
    // The context is taken from the raw chunk and scaled afterwards, because it is stored already
    // normalized and copied into input as-is on the next call.
    System.arraycopy(chunk, CHUNK - CONTEXT, context, 0, CONTEXT);
    for (int index = 0; index < CONTEXT; index++) {
      context[index] = context[index] / 32768f;
    }
    final Map<String, OnnxTensor> in = new HashMap<>();
    try (
            OnnxTensor inputT = OnnxTensor.createTensor(env, input, new long[]{1, CONTEXT + CHUNK});
            OnnxTensor stateT = OnnxTensor.createTensor(env, state, new long[]{2, 1, 128});
            OnnxTensor srT = OnnxTensor.createTensor(env, sr, new long[]{})
    ) {
      in.put("input", inputT);
      in.put("state", stateT);
      in.put("sr", srT);
      // The new state must be copied before the Result closes, since the output tensors are
      // released with it.
      try (OrtSession.Result res = shared.run(in)) {
        final float prob = ((OnnxTensor) res.get("output").get()).getFloatBuffer().get(0);
        final FloatBuffer newState = ((OnnxTensor) res.get("stateN").get()).getFloatBuffer();
        // The first clear lets newState overwrite from index 0. The second clear rewinds the
        // position so the next input tensor reads all 256 floats.
        state.clear();
        state.put(newState);
        state.clear();
        return prob;
      }
    } catch (final Exception error) {
      // The checked onnxruntime failure is rethrown unchecked, with the cause kept.
      throw new IllegalStateException("VAD failed: " + error.getMessage(), error);
    }
  }

  /** Shared session: nothing per-instance to release. */
  @Override
  public void close() {
  }
}
