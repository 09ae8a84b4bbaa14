package com.rensavik.bridge.speech;

/**
 * Streaming audio resampler. Converts mono float PCM between sample rates with a windowed-sinc
 * polyphase FIR, carrying state across calls so consecutive frames join without clicks.
 */
public final class Resampler {

    private final int inRate;
    private final int outRate;

    private final int up;
    private final int down;

    private final int taps;
    private final float[][] phases;
    private float[] hist;
    private int histLen;
    private long inCount;
    private long outCount;

    /** @param inRate source rate @param outRate destination rate, both in Hz. */
    public Resampler(int inRate, int outRate) {
        this.inRate = inRate;
        this.outRate = outRate;
        int g = gcd(inRate, outRate);
        // For example, 48000 to 16000 gives gcd 16000, up 1 and down 3.
        this.up = outRate / g;
        this.down = inRate / g;
        // Equal rates need no filter and no history, so process() only copies.
        if (up == down) {
            this.taps = 0;
            this.phases = null;
            return;
        }
        // Anti-alias low-pass at half the lower rate, windowed-sinc FIR decomposed into 'up' phases.
        int r = Math.max(up, down);
        int zeroCrossings = 16;
        // For 48k to 16k this gives r 3, n 49, taps 49 and fc about 0.153.
        int n = zeroCrossings * r + 1;
        this.taps = (n + up - 1) / up;
        int total = taps * up;
        // The cutoff sits 8% below half the lower rate, leaving room for the filter's transition
        // band.
        double fc = 0.5 / r * 0.92;
        double centre = (n - 1) / 2.0;
        double[] h = new double[total];
        for (int j = 0; j < n; j++) {
            double x = j - centre;
            double sinc = (x == 0) ? 2.0 * fc : Math.sin(2.0 * Math.PI * fc * x) / (Math.PI * x);
            // Blackman window.
            double w = 0.42 - 0.5 * Math.cos(2.0 * Math.PI * j / (n - 1))
                    + 0.08 * Math.cos(4.0 * Math.PI * j / (n - 1));
            // Scaled by up so that interpolated output keeps unity gain.
            h[j] = sinc * w * up;
        }
        this.phases = new float[up][taps];
        for (int p = 0; p < up; p++) {
            for (int k = 0; k < taps; k++) {
                int idx = p + k * up;
                // The last phase is padded with zeros when total exceeds n.
                phases[p][k] = idx < total ? (float) h[idx] : 0f;
            }
        }
        this.hist = new float[taps + 4096];
        // History starts as taps-1 zero samples, so the first outputs see silence before the
        // stream begins.
        this.histLen = taps - 1;
    }

    public int inRate() {
        return inRate;
    }

    public int outRate() {
        return outRate;
    }

    /** @return true when no resampling is needed (input already at the target rate). */
    public boolean passthrough() {
        return up == down;
    }

    /**
     * Resamples {@code in[0..len)}, returning only the newly produced output. State is carried to
     * the next call. The end is approximated (no zero-padded flush).
     */
    public float[] process(float[] in, int len) {
        if (up == down) {
            float[] out = new float[len];
            System.arraycopy(in, 0, out, 0, len);
            return out;
        }
        if (hist.length < histLen + len) {
            float[] n = new float[(histLen + len) * 2];
            System.arraycopy(hist, 0, n, 0, histLen);
            hist = n;
        }
        System.arraycopy(in, 0, hist, histLen, len);
        histLen += len;

        // Absolute input index of hist[0].
        long base = inCount - (histLen - len);
        inCount += len;

        // Estimate of the new outputs. The array is grown below if it falls short.
        int maxOut = (int) (inCount * up / down - outCount) + 2;
        float[] out = new float[Math.max(0, maxOut)];
        int o = 0;

        while (true) {
            long pos = outCount * down;
            // Output n sits at input position n*down/up, and the remainder picks the filter phase.
            long i = pos / up;
            if (i >= inCount) break;
            int phase = (int) (pos % up);
            int bi = (int) (i - base);
            float[] f = phases[phase];
            double acc = 0.0;
            for (int k = 0; k < taps; k++) {
                int xi = bi - k;
                // Stops at samples older than the retained history.
                if (xi < 0) break;
                acc += f[k] * hist[xi];
            }
            if (o >= out.length) {
                float[] n = new float[out.length * 2 + 16];
                System.arraycopy(out, 0, n, 0, o);
                out = n;
            }
            out[o++] = (float) acc;
            outCount++;
        }

        // Only the newest taps samples are kept for the next call's filter tail.
        int keep = Math.min(histLen, taps);
        System.arraycopy(hist, histLen - keep, hist, 0, keep);
        histLen = keep;

        if (o == out.length) return out;
        float[] r = new float[o];
        System.arraycopy(out, 0, r, 0, o);
        return r;
    }

    private static int gcd(int a, int b) {
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return a;
    }
}
