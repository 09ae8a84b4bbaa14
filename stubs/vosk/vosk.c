/*
 * Stand-in for libvosk (Vosk speech recognition): every function org.vosk.LibVosk and the bridge
 * bind. A model is any folder; its graph/words.txt, when present, is the vocabulary words are
 * looked up in. A recognizer takes audio and marks an endpoint after half a second of quiet that
 * follows sound, but it recognises no words: every result has empty text.
 */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

typedef struct {
    char *path;
} VoskModel;

typedef struct {
    float rate;
    int heard;   /* sound since the last endpoint */
    long quiet;  /* samples of quiet since then */
} VoskRecognizer;

/* The only message is the error of a missing model folder, shown at every level. */
void vosk_set_log_level(int level) {
    (void) level;
}

static VoskModel *open_folder(const char *path) {
    struct stat st;
    if (path == NULL || stat(path, &st) != 0 || !S_ISDIR(st.st_mode)) {
        fprintf(stderr, "vosk: no model folder at %s\n", path ? path : "(null)");
        return NULL;
    }
    VoskModel *m = malloc(sizeof *m);
    m->path = strdup(path);
    return m;
}

static void close_folder(VoskModel *m) {
    if (m) free(m->path);
    free(m);
}

VoskModel *vosk_model_new(const char *path) {
    return open_folder(path);
}

void vosk_model_free(VoskModel *m) {
    close_folder(m);
}

/* The word's number in graph/words.txt ("word number" lines), or -1. */
int vosk_model_find_word(VoskModel *m, const char *word) {
    char file[4096], w[1024];
    int id, found = -1;
    snprintf(file, sizeof file, "%s/graph/words.txt", m->path);
    FILE *f = fopen(file, "r");
    if (f == NULL) return -1;
    while (found < 0 && fscanf(f, "%1023s %d", w, &id) == 2) {
        if (strcmp(w, word) == 0) found = id;
    }
    fclose(f);
    return found;
}

VoskModel *vosk_spk_model_new(const char *path) {
    return open_folder(path);
}

void vosk_spk_model_free(VoskModel *m) {
    close_folder(m);
}

VoskRecognizer *vosk_recognizer_new(VoskModel *m, float rate) {
    if (m == NULL) return NULL;
    VoskRecognizer *r = calloc(1, sizeof *r);
    r->rate = rate;
    return r;
}

VoskRecognizer *vosk_recognizer_new_spk(VoskModel *m, float rate, VoskModel *spk) {
    (void) spk; /* no speaker vectors are reported */
    return vosk_recognizer_new(m, rate);
}

VoskRecognizer *vosk_recognizer_new_grm(VoskModel *m, float rate, const char *grammar) {
    (void) grammar; /* nothing is recognised, in or out of a grammar */
    return vosk_recognizer_new(m, rate);
}

/* Result options: the results hold no words, so each option leaves them as they are. */
void vosk_recognizer_set_max_alternatives(VoskRecognizer *r, int n) { (void) r; (void) n; }
void vosk_recognizer_set_words(VoskRecognizer *r, int on) { (void) r; (void) on; }
void vosk_recognizer_set_partial_words(VoskRecognizer *r, int on) { (void) r; (void) on; }
void vosk_recognizer_set_spk_model(VoskRecognizer *r, VoskModel *spk) { (void) r; (void) spk; }
void vosk_recognizer_set_grm(VoskRecognizer *r, const char *grammar) { (void) r; (void) grammar; }

/* One block of n samples with the given sum of squares (int16 scale); 1 at an endpoint. */
static int accept(VoskRecognizer *r, double sum, int n) {
    if (n <= 0) return 0;
    if (sqrt(sum / n) > 300) { /* about -40 dBFS */
        r->heard = 1;
        r->quiet = 0;
    } else {
        r->quiet += n;
    }
    if (r->heard && r->quiet >= r->rate / 2) {
        r->heard = 0;
        r->quiet = 0;
        return 1;
    }
    return 0;
}

int vosk_recognizer_accept_waveform(VoskRecognizer *r, const char *data, int length) {
    double sum = 0;
    int n = length / 2;
    for (int i = 0; i < n; i++) {
        short s = (short) ((unsigned char) data[2 * i] | (unsigned char) data[2 * i + 1] << 8);
        sum += (double) s * s;
    }
    return accept(r, sum, n);
}

int vosk_recognizer_accept_waveform_s(VoskRecognizer *r, const short *data, int length) {
    double sum = 0;
    for (int i = 0; i < length; i++) sum += (double) data[i] * data[i];
    return accept(r, sum, length);
}

int vosk_recognizer_accept_waveform_f(VoskRecognizer *r, const float *data, int length) {
    double sum = 0;
    for (int i = 0; i < length; i++) sum += (double) data[i] * data[i];
    return accept(r, sum, length);
}

const char *vosk_recognizer_result(VoskRecognizer *r) {
    (void) r;
    return "{\n  \"text\" : \"\"\n}";
}

const char *vosk_recognizer_partial_result(VoskRecognizer *r) {
    (void) r;
    return "{\n  \"partial\" : \"\"\n}";
}

const char *vosk_recognizer_final_result(VoskRecognizer *r) {
    r->heard = 0;
    r->quiet = 0;
    return vosk_recognizer_result(r);
}

void vosk_recognizer_reset(VoskRecognizer *r) {
    r->heard = 0;
    r->quiet = 0;
}

void vosk_recognizer_free(VoskRecognizer *r) {
    free(r);
}
