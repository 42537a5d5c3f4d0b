/*
 * Stand-in for the app's native synthesizer (libruvoicesynth), which can't be had. It hands the
 * synthesis on to Debian's espeak-ng with a Russian voice, resamples espeak-ng's output to the rate
 * RuTTSService started its callback at, and passes the 16-bit mono PCM to
 * RuTTSService.speechCallback as it is made, stopping as soon as that refuses it.
 * dbPath, interpolation (already in sampleRate) and the decimal-separator flags have no espeak-ng
 * counterpart and are unused.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <espeak-ng/speak_lib.h>

static JNIEnv *env;
static jobject service;
static jmethodID speechCallback;
static int inRate, outRate, stopped;
static double pos;
static short last;

/* Hands n samples to speechCallback; returns 1 once it refuses them. */
static int send(const short *pcm, int n) {
    if (n <= 0 || stopped) return stopped;
    jbyteArray data = (*env)->NewByteArray(env, n * 2);
    (*env)->SetByteArrayRegion(env, data, 0, n * 2, (const jbyte *) pcm);
    jboolean refused = (*env)->CallBooleanMethod(env, service, speechCallback, data);
    (*env)->DeleteLocalRef(env, data);
    stopped = refused || (*env)->ExceptionCheck(env);
    return stopped;
}

static int silence(int hundredths) {
    int n = outRate * hundredths / 100;
    short *zeros = calloc(n > 0 ? n : 1, sizeof(short));
    int result = send(zeros, n);
    free(zeros);
    return result;
}

/* espeak-ng's synth callback: resamples linearly from inRate to outRate. */
static int onSynth(short *wav, int n, espeak_EVENT *events) {
    if (wav == NULL || n <= 0) return stopped;
    double step = (double) inRate / outRate;
    short *out = malloc(((size_t) (n / step) + 2) * sizeof(short));
    int m = 0;
    for (; pos < n - 1; pos += step) {
        int i = (int) (pos + 1) - 1;
        short a = i < 0 ? last : wav[i];
        out[m++] = (short) (a + (wav[i + 1] - a) * (pos - i));
    }
    pos -= n;
    last = wav[n - 1];
    int result = send(out, m);
    free(out);
    return result;
}

JNIEXPORT void JNICALL Java_org_telrebex_fontts_RuTTSService_speak(JNIEnv *e, jobject thiz,
        jstring text, jint speechRate, jint pitch, jint intonation, jint generalGaps,
        jint interpolation, jint sampleRate, jint volume, jboolean altVoice, jstring dbPath,
        jint startSilence, jint endSilence, jboolean decimalSeparatorIsPoint,
        jboolean decimalSeparatorIsComma) {
    if (inRate == 0) {
        /* half-second pieces of sound, as a synthesizer may hand on more than one callback takes */
        inRate = espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 500, NULL, 0);
        espeak_SetSynthCallback(onSynth);
    }
    env = e;
    service = thiz;
    speechCallback = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, thiz), "speechCallback", "([B)Z");
    outRate = sampleRate;
    stopped = 0;
    pos = 0;
    last = 0;

    /* the text as real UTF-8, not JNI's modified UTF-8 */
    jmethodID getBytes = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, text), "getBytes",
            "(Ljava/lang/String;)[B");
    jbyteArray bytes = (*e)->CallObjectMethod(e, text, getBytes, (*e)->NewStringUTF(e, "UTF-8"));
    jsize length = (*e)->GetArrayLength(e, bytes);
    char *utf8 = calloc(length + 1, 1);
    (*e)->GetByteArrayRegion(e, bytes, 0, length, (jbyte *) utf8);

    espeak_SetVoiceByName(altVoice ? "ru+m3" : "ru");
    espeak_SetParameter(espeakRATE, espeakRATE_NORMAL * speechRate / 100, 0);
    espeak_SetParameter(espeakPITCH, pitch, 0);
    espeak_SetParameter(espeakRANGE, intonation, 0);
    espeak_SetParameter(espeakVOLUME, volume, 0);
    espeak_SetParameter(espeakWORDGAP, generalGaps / 100, 0);

    if (!silence(startSilence)) {
        espeak_Synth(utf8, length + 1, 0, POS_CHARACTER, 0, espeakCHARS_UTF8, NULL, NULL);
        if (!stopped) silence(endSilence);
    }
    free(utf8);
}
