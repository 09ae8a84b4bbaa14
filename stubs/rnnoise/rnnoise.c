/*
 * Stand-in for librnnoise (RNNoise noise suppression): the four calls the bridge binds, on
 * 480-sample frames (10 ms at 48 kHz) in the int16 range. In place of the neural network it runs a
 * noise gate: it follows the noise floor, turns frames near the floor down, and reports how far a
 * frame stands above the floor as its voice probability.
 */
#include <math.h>
#include <stdlib.h>

#define FRAME 480

typedef struct {
    float floor; /* RMS of the background noise */
    float gain;  /* gain applied to the last sample */
} DenoiseState;

int rnnoise_get_frame_size(void) {
    return FRAME;
}

DenoiseState *rnnoise_create(void *model) {
    (void) model; /* the gate has no model */
    DenoiseState *st = calloc(1, sizeof *st);
    if (st) {
        st->floor = 100.0f; /* about -50 dBFS */
        st->gain = 1.0f;
    }
    return st;
}

void rnnoise_destroy(DenoiseState *st) {
    free(st);
}

float rnnoise_process_frame(DenoiseState *st, float *out, const float *in) {
    double sum = 0;
    for (int i = 0; i < FRAME; i++) sum += (double) in[i] * in[i];
    float rms = (float) sqrt(sum / FRAME) + 1e-3f;
    /* The floor drops at once to a quieter frame and rises about 1 dB a second. */
    st->floor = rms < st->floor ? rms : st->floor * 1.0012f;
    float snr = 20.0f * log10f(rms / st->floor);
    float prob = snr <= 3 ? 0.0f : snr >= 15 ? 1.0f : (snr - 3) / 12;
    float target = 0.1f + 0.9f * prob; /* noise is turned down by 20 dB */
    for (int i = 0; i < FRAME; i++) {
        st->gain += (target - st->gain) * 0.01f; /* eased sample by sample, without clicks */
        out[i] = in[i] * st->gain;
    }
    return prob;
}
