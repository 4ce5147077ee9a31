/*
 * Stand-in for the native SBaGen library ("sbagen"), which can't be had here: a small sequence
 * player with only the three JNI functions that com.quasalix.SBaGenNative declares.
 *
 * It reads a sequence file of '#' comments, tone-set lines "name: carrier+beat/amp ..." (Hz, Hz,
 * percent of full scale; the beat may be negative) and time lines "H:MM name", and renders
 * 16-bit little-endian interleaved stereo at 44100 Hz: each tone puts a sine at the carrier in the
 * left ear and at carrier + beat in the right, tones summed, from the set in force at the
 * stream's elapsed time.
 */
#include <ctype.h>
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RATE 44100
#define MAX_SETS 32
#define MAX_TONES 8
#define MAX_TIMES 64

typedef struct { double carrier, beat, amp, phase_l, phase_r; } Tone;
typedef struct { char name[64]; int count; Tone tones[MAX_TONES]; } ToneSet;
typedef struct { long start; char name[64]; int set; } TimeLine;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static ToneSet sets[MAX_SETS];
static TimeLine times[MAX_TIMES];
static int set_count, time_count, running;
static long frames_done;

/* "carrier+beat/amp" or "carrier-beat/amp"; returns 0 when the whole token is read. */
static int parse_tone(const char *s, Tone *t) {
    char *end;
    t->carrier = strtod(s, &end);
    if (end == s || (*end != '+' && *end != '-')) return -1;
    s = end;
    t->beat = strtod(s, &end);
    if (end == s || *end != '/') return -1;
    s = end + 1;
    t->amp = strtod(s, &end);
    if (end == s || *end) return -1;
    t->phase_l = t->phase_r = 0;
    return 0;
}

static int parse_line(char *line) {
    char *hash = strchr(line, '#');
    if (hash) *hash = 0;
    char *tok = strtok(line, " \t\r\n");
    if (!tok) return 0;
    size_t n = strlen(tok);
    if (isdigit((unsigned char) tok[0])) {
        /* Time line: H:MM name */
        char *end;
        long h = strtol(tok, &end, 10), m;
        if (*end != ':' || !isdigit((unsigned char) end[1])) return -1;
        m = strtol(end + 1, &end, 10);
        char *name = strtok(NULL, " \t\r\n");
        if (*end || m > 59 || !name || strtok(NULL, " \t\r\n") || time_count == MAX_TIMES) return -1;
        TimeLine *tl = &times[time_count++];
        tl->start = (h * 60 + m) * 60L * RATE;
        snprintf(tl->name, sizeof tl->name, "%s", name);
        return 0;
    }
    /* Tone-set line: name: tone ... */
    if (n < 2 || tok[n - 1] != ':' || set_count == MAX_SETS) return -1;
    ToneSet *set = &sets[set_count];
    tok[n - 1] = 0;
    snprintf(set->name, sizeof set->name, "%s", tok);
    set->count = 0;
    while ((tok = strtok(NULL, " \t\r\n"))) {
        if (set->count == MAX_TONES || parse_tone(tok, &set->tones[set->count])) return -1;
        set->count++;
    }
    if (!set->count) return -1;
    set_count++;
    return 0;
}

static int load(const char *path) {
    FILE *f = fopen(path, "r");
    if (!f) return 1;
    char line[1024];
    set_count = time_count = 0;
    while (fgets(line, sizeof line, f)) {
        if (parse_line(line)) {
            fclose(f);
            return 2;
        }
    }
    fclose(f);
    if (!time_count) return 3;
    for (int i = 0; i < time_count; i++) {
        times[i].set = -1;
        for (int j = 0; j < set_count; j++)
            if (!strcmp(times[i].name, sets[j].name)) times[i].set = j;
        if (times[i].set < 0) return 4;
    }
    return 0;
}

/* The set of the latest time line that has started by frame, or NULL before the first. */
static ToneSet *set_at(long frame) {
    int best = -1;
    for (int i = 0; i < time_count; i++)
        if (times[i].start <= frame && (best < 0 || times[i].start >= times[best].start)) best = i;
    return best < 0 ? NULL : &sets[times[best].set];
}

JNIEXPORT jint JNICALL Java_com_quasalix_SBaGenNative_nativeStart(JNIEnv *env, jobject self, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    running = 0;
    int rc = load(p);
    if (!rc) {
        frames_done = 0;
        running = 1;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_quasalix_SBaGenNative_nativeRead(JNIEnv *env, jobject self, jbyteArray buf, jint len) {
    jsize size = (*env)->GetArrayLength(env, buf);
    int frames = (len < size ? len : size) / 4;
    if (frames <= 0) return 0;
    jbyte *out = malloc(frames * 4);
    if (!out) return 0;
    pthread_mutex_lock(&lock);
    if (!running) frames = 0;
    for (int i = 0; i < frames; i++) {
        ToneSet *set = set_at(frames_done++);
        double left = 0, right = 0;
        for (int k = 0; set && k < set->count; k++) {
            Tone *t = &set->tones[k];
            double gain = t->amp / 100.0 * 32767.0;
            left += gain * sin(t->phase_l);
            right += gain * sin(t->phase_r);
            t->phase_l = fmod(t->phase_l + 2 * M_PI * t->carrier / RATE, 2 * M_PI);
            t->phase_r = fmod(t->phase_r + 2 * M_PI * (t->carrier + t->beat) / RATE, 2 * M_PI);
        }
        short l = (short) fmax(-32768, fmin(32767, left)), r = (short) fmax(-32768, fmin(32767, right));
        out[i * 4] = (jbyte) (l & 0xff);
        out[i * 4 + 1] = (jbyte) ((l >> 8) & 0xff);
        out[i * 4 + 2] = (jbyte) (r & 0xff);
        out[i * 4 + 3] = (jbyte) ((r >> 8) & 0xff);
    }
    pthread_mutex_unlock(&lock);
    if (frames) (*env)->SetByteArrayRegion(env, buf, 0, frames * 4, out);
    free(out);
    return frames * 4;
}

JNIEXPORT void JNICALL Java_com_quasalix_SBaGenNative_nativeStop(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    running = 0;
    pthread_mutex_unlock(&lock);
}
