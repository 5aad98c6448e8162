/*
 * Stand-in for libsbm.so, the maker's native speech-segment detector, which can't be had here.
 * It implements the 19 native methods of sbm.Sbm, written from their callers in Sbm.java:
 * - the model is text, one key=value a line; it gives the instance's parameters and their first values;
 * - a frame of FE:ShiftPts samples is speech when its RMS is at least VAD:Threshold;
 * - a segment starts with the last SBM:HeadMargin idle frames and ends after SBM:TailMargin
 *   non-speech frames in a row, which still belong to it;
 * - VAD:Output OBS_WAV gives the input samples, MMSE_WAV scales each frame by
 *   max(0, 1 - GMMW:NScale * noise / frame RMS), noise being a running RMS of the non-speech frames
 *   (GMMW:Forget).
 * Error numbers and messages are the stand-in's own.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum {
    ERR_NO_INSTANCE = 1,
    ERR_NO_MEMORY = 2,
    ERR_BAD_MODEL = 3,
    ERR_UNKNOWN_KEY = 4,
    ERR_BAD_LENGTH = 5,
    ERR_NO_MODEL = 6,
    ERR_BAD_PARAMETER = 7
};

typedef struct {
    char *key;
    char *value;
} Param;

/* A growing array of samples. */
typedef struct {
    short *data;
    int len;
    int cap;
} Samples;

typedef struct {
    int mode;
    Param *params;      /* NULL until a model is set */
    int paramCount;
    Samples input;      /* input not yet cut into frames */
    Samples segment;    /* while idle: the head margin frames; then the open segment's frames not yet read */
    int open;           /* a segment has started */
    int ended;          /* the open segment has ended; its rest is still to be read */
    int stopped;        /* input is dropped until reset */
    int silentRun;      /* non-speech frames in a row inside the segment */
    double noise;
    int error;
    char message[256];
} Instance;

static int lastError;
static char lastMessage[256];

/* Records an error as the instance's (if any) and as the global last error. */
static void fail(Instance *s, int error, const char *format, ...) {
    va_list args;
    va_start(args, format);
    vsnprintf(lastMessage, sizeof lastMessage, format, args);
    va_end(args);
    lastError = error;
    if (s != NULL) {
        s->error = error;
        memcpy(s->message, lastMessage, sizeof s->message);
    }
}

static Instance *instance(jlong id) {
    Instance *s = (Instance *) (intptr_t) id;
    if (s == NULL) {
        fail(NULL, ERR_NO_INSTANCE, "no instance");
    }
    return s;
}

static int append(Instance *s, Samples *to, const short *from, int count) {
    if (to->len + count > to->cap) {
        int cap = (to->len + count) * 2;
        short *data = realloc(to->data, (size_t) cap * sizeof(short));
        if (data == NULL) {
            fail(s, ERR_NO_MEMORY, "out of memory");
            return 0;
        }
        to->data = data;
        to->cap = cap;
    }
    memcpy(to->data + to->len, from, (size_t) count * sizeof(short));
    to->len += count;
    return 1;
}

static void drop(Samples *from, int count) {
    memmove(from->data, from->data + count, (size_t) (from->len - count) * sizeof(short));
    from->len -= count;
}

static void freeParams(Instance *s) {
    for (int i = 0; i < s->paramCount; i++) {
        free(s->params[i].key);
        free(s->params[i].value);
    }
    free(s->params);
    s->params = NULL;
    s->paramCount = 0;
}

static void resetState(Instance *s) {
    s->input.len = 0;
    s->segment.len = 0;
    s->open = 0;
    s->ended = 0;
    s->stopped = 0;
    s->silentRun = 0;
    s->noise = 0.0;
}

/* The parameter named key, or NULL with an unknown-key error. */
static Param *lookup(Instance *s, const char *key) {
    for (int i = 0; i < s->paramCount; i++) {
        if (strcmp(s->params[i].key, key) == 0) {
            return &s->params[i];
        }
    }
    fail(s, ERR_UNKNOWN_KEY, "unknown key: %s", key);
    return NULL;
}

/* The value of a parameter the detector needs, or NULL with an unknown-key error. */
static const char *need(Instance *s, const char *key) {
    Param *p = lookup(s, key);
    return p == NULL ? NULL : p->value;
}

/* The parameter named by the Java string key. */
static Param *findParam(JNIEnv *env, Instance *s, jstring key) {
    const char *name = (*env)->GetStringUTFChars(env, key, NULL);
    Param *found = lookup(s, name);
    (*env)->ReleaseStringUTFChars(env, key, name);
    return found;
}

/* Replaces the value of key with text; returns 0, or nonzero on an error. */
static int setParam(JNIEnv *env, jlong id, jstring key, const char *text, size_t length) {
    Instance *s = instance(id);
    Param *p = s == NULL ? NULL : findParam(env, s, key);
    if (p == NULL) {
        return 1;
    }
    char *value = malloc(length + 1);
    if (value == NULL) {
        fail(s, ERR_NO_MEMORY, "out of memory");
        return 1;
    }
    memcpy(value, text, length);
    value[length] = '\0';
    free(p->value);
    p->value = value;
    return 0;
}

static const char *getParam(JNIEnv *env, jlong id, jstring key) {
    Instance *s = instance(id);
    Param *p = s == NULL ? NULL : findParam(env, s, key);
    return p == NULL ? NULL : p->value;
}

/* Parses the model text; returns the number of key=value lines found (the table is kept only if any). */
static int parseModel(Instance *s, const char *text, int length) {
    Param *params = NULL;
    int count = 0;
    int start = 0;
    while (start < length) {
        int end = start;
        while (end < length && text[end] != '\n') {
            end++;
        }
        int stop = end;
        if (stop > start && text[stop - 1] == '\r') {
            stop--;
        }
        const char *eq = memchr(text + start, '=', (size_t) (stop - start));
        if (eq != NULL && eq > text + start) {
            Param *grown = realloc(params, (size_t) (count + 1) * sizeof(Param));
            if (grown == NULL) {
                break;
            }
            params = grown;
            params[count].key = strndup(text + start, (size_t) (eq - (text + start)));
            params[count].value = strndup(eq + 1, (size_t) (text + stop - eq - 1));
            count++;
        }
        start = end + 1;
    }
    s->params = params;
    s->paramCount = count;
    return count;
}

/*
 * Cuts the input into frames of FE:ShiftPts samples, given back in frameSize, and follows the segment
 * state, until the input runs out or a segment ends. Returns 0, or nonzero on an error.
 */
static int runDetector(Instance *s, int *frameSize) {
    const char *shiftText = need(s, "FE:ShiftPts");
    const char *thresholdText = need(s, "VAD:Threshold");
    const char *headText = need(s, "SBM:HeadMargin");
    const char *tailText = need(s, "SBM:TailMargin");
    const char *outputText = need(s, "VAD:Output");
    const char *scaleText = need(s, "GMMW:NScale");
    const char *forgetText = need(s, "GMMW:Forget");
    if (!shiftText || !thresholdText || !headText || !tailText || !outputText || !scaleText || !forgetText) {
        return 1;
    }
    int shift = atoi(shiftText);
    if (shift <= 0) {
        fail(s, ERR_BAD_PARAMETER, "FE:ShiftPts must be positive: %s", shiftText);
        return 1;
    }
    *frameSize = shift;
    double threshold = strtod(thresholdText, NULL);
    int headMargin = atoi(headText);
    int keep = headMargin > 0 ? headMargin * shift : 0;  /* idle samples kept for a segment's head */
    int tailMargin = atoi(tailText);
    int mmse = strcmp(outputText, "MMSE_WAV") == 0;
    double scale = strtod(scaleText, NULL);
    double forget = strtod(forgetText, NULL);

    int used = 0;
    int ok = 1;
    while (ok && !s->ended && s->input.len - used >= shift) {
        const short *in = s->input.data + used;
        used += shift;
        double sum = 0.0;
        for (int i = 0; i < shift; i++) {
            sum += (double) in[i] * in[i];
        }
        double rms = sqrt(sum / shift);
        int speech = rms >= threshold;

        ok = append(s, &s->segment, in, shift);
        if (ok && mmse) {
            double gain = rms > 0.0 ? fmax(0.0, 1.0 - scale * s->noise / rms) : 0.0;
            short *frame = s->segment.data + s->segment.len - shift;
            for (int i = 0; i < shift; i++) {
                frame[i] = (short) lrint(frame[i] * gain);
            }
        }
        if (!speech) {
            s->noise = forget * s->noise + (1.0 - forget) * rms;
        }
        if (!s->open) {
            if (speech) {
                s->open = 1;
                s->silentRun = 0;
            } else if (s->segment.len > keep) {
                drop(&s->segment, s->segment.len - keep);
            }
        } else if (speech) {
            s->silentRun = 0;
        } else if (++s->silentRun >= tailMargin) {
            s->ended = 1;
        }
    }
    drop(&s->input, used);
    return ok ? 0 : 1;
}

JNIEXPORT jlong JNICALL Java_sbm_Sbm_beginSBM(JNIEnv *env, jobject self) {
    Instance *s = calloc(1, sizeof(Instance));
    if (s == NULL) {
        fail(NULL, ERR_NO_MEMORY, "out of memory");
    }
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_sbm_Sbm_setSBMMode(JNIEnv *env, jobject self, jlong id, jint mode,
                                               jbyteArray data, jint length) {
    Instance *s = instance(id);
    if (s == NULL) {
        return;
    }
    freeParams(s);
    resetState(s);
    s->mode = mode;
    if (data == NULL || length < 0 || length > (*env)->GetArrayLength(env, data)) {
        fail(s, ERR_BAD_LENGTH, "bad model length: %d", (int) length);
        return;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int count = parseModel(s, (const char *) bytes, length);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (count == 0) {
        fail(s, ERR_BAD_MODEL, "the model has no key=value line");
    }
}

JNIEXPORT jint JNICALL Java_sbm_Sbm_detectSBM(JNIEnv *env, jobject self, jlong id, jshortArray pcm,
                                              jint length) {
    Instance *s = instance(id);
    if (s == NULL) {
        return 1;
    }
    if (s->params == NULL) {
        fail(s, ERR_NO_MODEL, "no model");
        return 1;
    }
    if (length < 0 || length % 2 != 0 || length / 2 > (*env)->GetArrayLength(env, pcm)) {
        fail(s, ERR_BAD_LENGTH, "bad input length: %d bytes", (int) length);
        return 1;
    }
    if (s->stopped) {
        return 0;
    }
    jshort *samples = (*env)->GetShortArrayElements(env, pcm, NULL);
    int ok = append(s, &s->input, samples, length / 2);
    (*env)->ReleaseShortArrayElements(env, pcm, samples, JNI_ABORT);
    return ok ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_sbm_Sbm_readSBM(JNIEnv *env, jobject self, jlong id, jshortArray buffer,
                                            jint length) {
    Instance *s = instance(id);
    if (s == NULL) {
        return -2;
    }
    if (s->params == NULL) {
        fail(s, ERR_NO_MODEL, "no model");
        return -2;
    }
    if (length < 0 || length / 2 > (*env)->GetArrayLength(env, buffer)) {
        fail(s, ERR_BAD_LENGTH, "bad buffer length: %d bytes", (int) length);
        return -2;
    }
    int shift;
    if (runDetector(s, &shift) != 0) {
        return -2;
    }
    if (!s->open) {
        return 0;
    }
    int wanted = length / 2 / shift * shift;
    int ready = s->segment.len;
    if (s->ended && ready == 0) {
        s->open = 0;
        s->ended = 0;
        return -1;
    }
    if (ready < wanted && !s->ended) {
        return 0;
    }
    int count = ready < wanted ? ready : wanted;
    (*env)->SetShortArrayRegion(env, buffer, 0, count, s->segment.data);
    drop(&s->segment, count);
    return count * 2;
}

JNIEXPORT void JNICALL Java_sbm_Sbm_endSBM(JNIEnv *env, jobject self, jlong id) {
    Instance *s = instance(id);
    if (s == NULL) {
        return;
    }
    freeParams(s);
    free(s->input.data);
    free(s->segment.data);
    free(s);
}

JNIEXPORT void JNICALL Java_sbm_Sbm_resetSBM(JNIEnv *env, jobject self, jlong id) {
    Instance *s = instance(id);
    if (s != NULL) {
        resetState(s);
    }
}

JNIEXPORT void JNICALL Java_sbm_Sbm_stopSBM(JNIEnv *env, jobject self, jlong id) {
    Instance *s = instance(id);
    if (s == NULL) {
        return;
    }
    if (s->open) {
        s->ended = 1;
    } else {
        s->segment.len = 0;
    }
    s->input.len = 0;
    s->stopped = 1;
}

JNIEXPORT jint JNICALL Java_sbm_Sbm_setSBMVariavle(JNIEnv *env, jobject self, jlong id, jstring key,
                                                   jint value) {
    char text[32];
    snprintf(text, sizeof text, "%d", (int) value);
    return setParam(env, id, key, text, strlen(text));
}

JNIEXPORT jint JNICALL Java_sbm_Sbm_getSBMVariable(JNIEnv *env, jobject self, jlong id, jstring key) {
    const char *value = getParam(env, id, key);
    return value == NULL ? 0 : (jint) strtol(value, NULL, 10);
}

JNIEXPORT void JNICALL Java_sbm_Sbm_SetPointerParameter(JNIEnv *env, jobject self, jlong id, jstring key,
                                                        jbyteArray data, jint length) {
    if (data == NULL || length < 0 || length > (*env)->GetArrayLength(env, data)) {
        fail((Instance *) (intptr_t) id, ERR_BAD_LENGTH, "bad value length: %d", (int) length);
        return;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    setParam(env, id, key, (const char *) bytes, (size_t) length);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_sbm_Sbm_SetStringParameter(JNIEnv *env, jobject self, jlong id, jstring key,
                                                       jstring value) {
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    setParam(env, id, key, text, strlen(text));
    (*env)->ReleaseStringUTFChars(env, value, text);
}

JNIEXPORT void JNICALL Java_sbm_Sbm_SetIntParameter(JNIEnv *env, jobject self, jlong id, jstring key,
                                                    jint value) {
    Java_sbm_Sbm_setSBMVariavle(env, self, id, key, value);
}

JNIEXPORT void JNICALL Java_sbm_Sbm_SetRealParameter(JNIEnv *env, jobject self, jlong id, jstring key,
                                                     jdouble value) {
    char text[64];
    snprintf(text, sizeof text, "%.17g", value);
    setParam(env, id, key, text, strlen(text));
}

JNIEXPORT jint JNICALL Java_sbm_Sbm_GetVADVariableInt(JNIEnv *env, jobject self, jlong id, jstring key) {
    return Java_sbm_Sbm_getSBMVariable(env, self, id, key);
}

JNIEXPORT jdouble JNICALL Java_sbm_Sbm_GetVADVariableReal(JNIEnv *env, jobject self, jlong id, jstring key) {
    const char *value = getParam(env, id, key);
    return value == NULL ? 0.0 : strtod(value, NULL);
}

JNIEXPORT jstring JNICALL Java_sbm_Sbm_GetVADVariableStr(JNIEnv *env, jobject self, jlong id, jstring key) {
    const char *value = getParam(env, id, key);
    return value == NULL ? NULL : (*env)->NewStringUTF(env, value);
}

JNIEXPORT jint JNICALL Java_sbm_Sbm_GetLastError(JNIEnv *env, jobject self) {
    return lastError;
}

JNIEXPORT jstring JNICALL Java_sbm_Sbm_GetLastErrorMessage(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, lastMessage);
}

JNIEXPORT jint JNICALL Java_sbm_Sbm_getSBMLastError(JNIEnv *env, jobject self, jlong id) {
    Instance *s = (Instance *) (intptr_t) id;
    return s == NULL ? lastError : s->error;
}

JNIEXPORT jstring JNICALL Java_sbm_Sbm_getSBMLastErrorMessage(JNIEnv *env, jobject self, jlong id) {
    Instance *s = (Instance *) (intptr_t) id;
    return (*env)->NewStringUTF(env, s == NULL ? lastMessage : s->message);
}
