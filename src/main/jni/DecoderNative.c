/* libDecoderNative: the decoder of the analog card reader (DecoderNative).
 *
 * The reader's head gives a peak at each flux reversal of the magnetic stripe,
 * the peaks alternating in sign. The decoder finds those peaks in the PCM
 * (16-bit mono, 44.1 kHz, fed buffer by buffer by libRecorderJNI), and when
 * the signal has gone quiet turns their spacing into bits (F2F, Aiken
 * biphase: one bit period between reversals is a 0, two half periods a 1;
 * the period is followed as the swipe speeds up or slows down). It reads
 * track 2 (5-bit characters, ';' start, '=' separator, '?' end) or track 1
 * (7-bit, '%' start, '^' separators, '?' end), bits least significant first,
 * each character with odd parity and the track closed by an LRC, trying both
 * swipe directions. It calls DecoderNative back: jniCallbackStart when a
 * signal begins, jniCallbackSuccess(track, masked PAN, month, year) or
 * jniCallbackFail when it ends, then jniCallbackWait.
 *
 * One decoder per process: its state is a static (the Java side's int
 * mNativeData could not hold a pointer). */
#include <stdarg.h>
#include <string.h>

#include "decoder.h"

#define MAX_PEAKS 8192
#define MAX_TRACK 79
#define START_LEVEL 2000 /* boosted amplitude of the peak that opens a signal */
#define END_GAP 2205     /* 50 ms without a peak closes it */

static struct {
    int created;
    int boost, skip, quorum;
    /* kept as given; the decoding needs none of them */
    int frameSize, trackLen;
    jchar startChunk, endChunk;

    int skipLeft;
    long long pos;          /* samples since the reset */
    int lobeSign, lobeAmp;  /* the lobe over the threshold being measured */
    long long lobePos;
    int lastSign, lastAmp, avgAmp;
    int started, overflow, npeaks;
    long long peaks[MAX_PEAKS];
    int iv[MAX_PEAKS];
    signed char bits[MAX_PEAKS];
} d;

static JNIEnv *cbEnv;
static jobject cbDecoder;

static int callback(const char *name, const char *sig, ...)
{
    JNIEnv *env = cbEnv;
    jclass cls = (*env)->GetObjectClass(env, cbDecoder);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    va_list args;

    if (m != NULL) {
        va_start(args, sig);
        (*env)->CallVoidMethodV(env, cbDecoder, m, args);
        va_end(args);
    }
    (*env)->DeleteLocalRef(env, cls);
    return !(*env)->ExceptionCheck(env);
}

/* Bits from the intervals between reversals, read forwards or backwards;
 * 2 marks a lone half period. */
static int toBits(int n, int reverse)
{
    int i, a, b, t, nb = 0;
#define IV(j) d.iv[reverse ? n - 1 - (j) : (j)]

    if (n < 6)
        return 0;
    t = (IV(1) + IV(2) + IV(3) + IV(4)) / 4; /* the leading zeros */
    for (i = 0; i < n;) {
        a = IV(i);
        if (4 * a >= 3 * t) {
            d.bits[nb++] = 0;
            t = (3 * t + a) / 4;
            i++;
        } else if (i + 1 < n && 4 * (b = IV(i + 1)) < 3 * t) {
            d.bits[nb++] = 1;
            t = (3 * t + a + b) / 4;
            i += 2;
        } else {
            d.bits[nb++] = 2;
            i++;
        }
    }
#undef IV
    return nb;
}

/* Reads a track of 5-bit (track 2) or 7-bit (track 1) characters from the
 * bits; returns its length, 0 if it is not there whole. */
static int readTrack(int nb, int width, char *out)
{
    int i = 0, k, v, ones, len = 0, lrc = 0;
    int base = width == 5 ? 0x30 : 0x20;
    char start = width == 5 ? ';' : '%';

    while (i < nb && d.bits[i] == 0)
        i++;
    for (;;) {
        if (i + width > nb)
            return 0;
        for (v = 0, ones = 0, k = 0; k < width; k++) {
            if (d.bits[i + k] == 2)
                return 0;
            v |= d.bits[i + k] << k;
            ones += d.bits[i + k];
        }
        i += width;
        if (!(ones & 1))
            return 0;
        v &= (1 << (width - 1)) - 1;
        if (len > 0 && out[len - 1] == '?') {
            out[len] = 0;
            return v == lrc ? len : 0;
        }
        if ((len == 0 && v + base != start) || len == MAX_TRACK)
            return 0;
        out[len++] = (char) (v + base);
        lrc ^= v;
    }
}

static int digits(const char *s, int n)
{
    while (n-- > 0)
        if (*s < '0' || *s++ > '9')
            return 0;
    return 1;
}

/* PAN and expiry of the track: ";PAN=YYMM...?" or "%BPAN^NAME^YYMM...?". */
static int readCard(const char *t, char *masked, int *month, int *year)
{
    const char *pan, *sep, *exp;
    int n, i;

    if (t[0] == ';') {
        pan = t + 1;
        sep = strchr(pan, '=');
        exp = sep ? sep + 1 : NULL;
    } else {
        if (t[1] != 'B')
            return 0;
        pan = t + 2;
        sep = strchr(pan, '^');
        exp = sep ? strchr(sep + 1, '^') : NULL;
        if (exp)
            exp++;
    }
    if (!exp || strlen(exp) < 4 || !digits(exp, 4))
        return 0;
    n = (int) (sep - pan);
    if (n < 12 || n > 19 || !digits(pan, n))
        return 0;
    for (i = 0; i < n; i++)
        masked[i] = i < 6 || i >= n - 4 ? pan[i] : '*';
    masked[n] = 0;
    *year = (exp[0] - '0') * 10 + exp[1] - '0';
    *month = (exp[2] - '0') * 10 + exp[3] - '0';
    return 1;
}

static int decode(char *track, char *masked, int *month, int *year)
{
    int i, n, nb, dir;

    if (d.overflow)
        return 0;
    n = d.npeaks - 1;
    for (i = 0; i < n; i++)
        d.iv[i] = (int) (d.peaks[i + 1] - d.peaks[i]);
    for (dir = 0; dir < 2; dir++) {
        nb = toBits(n, dir);
        if (readTrack(nb, 5, track) || readTrack(nb, 7, track))
            return readCard(track, masked, month, year);
    }
    return 0;
}

static void clearSignal(void)
{
    d.lobeSign = 0;
    d.npeaks = 0;
    d.started = 0;
    d.overflow = 0;
}

static int endSignal(void)
{
    char track[MAX_TRACK + 1], masked[20];
    int month, year, ok = 1;
    int started = d.started;

    if (started) {
        if (decode(track, masked, &month, &year)) {
            JNIEnv *env = cbEnv;
            jstring jt = (*env)->NewStringUTF(env, track);
            jstring jm = (*env)->NewStringUTF(env, masked);
            ok = callback("jniCallbackSuccess", "(Ljava/lang/String;Ljava/lang/String;SS)V",
                    jt, jm, (jshort) month, (jshort) year);
            (*env)->DeleteLocalRef(env, jt);
            (*env)->DeleteLocalRef(env, jm);
        } else {
            ok = callback("jniCallbackFail", "()V");
        }
    }
    clearSignal();
    return started && ok ? callback("jniCallbackWait", "()V") : ok;
}

static int addPeak(long long pos, int sign, int amp)
{
    if (d.npeaks > 0 && sign == d.lastSign) {
        /* a lobe split in two by noise: keep its higher part */
        if (amp > d.lastAmp && !d.overflow) {
            d.peaks[d.npeaks - 1] = pos;
            d.lastAmp = amp;
        }
        return 1;
    }
    if (d.npeaks == MAX_PEAKS)
        d.overflow = 1;
    else
        d.peaks[d.npeaks++] = pos;
    d.lastSign = sign;
    d.lastAmp = amp;
    d.avgAmp = d.npeaks == 1 ? amp : (7 * d.avgAmp + amp) / 8;
    if (!d.started && d.npeaks >= d.quorum) {
        d.started = 1;
        return callback("jniCallbackStart", "()V");
    }
    return 1;
}

static int feedSample(int x)
{
    int y = x * d.boost / 100;
    int a = y < 0 ? -y : y;
    int sign = y < 0 ? -1 : 1;
    int thr = START_LEVEL;
    int ok = 1;

    if (d.npeaks > 0 && d.avgAmp * 2 / 5 > START_LEVEL / 2)
        thr = d.avgAmp * 2 / 5;
    else if (d.npeaks > 0)
        thr = START_LEVEL / 2;
    if (d.lobeSign != 0 && (a < thr || sign != d.lobeSign)) {
        ok = addPeak(d.lobePos, d.lobeSign, d.lobeAmp);
        d.lobeSign = 0;
    }
    if (a >= thr) {
        if (d.lobeSign == 0) {
            d.lobeSign = sign;
            d.lobeAmp = 0;
        }
        if (a > d.lobeAmp) {
            d.lobeAmp = a;
            d.lobePos = d.pos;
        }
    } else if (d.npeaks > 0 && d.pos - d.peaks[d.npeaks - 1] > END_GAP) {
        ok = ok && endSignal();
    }
    d.pos++;
    return ok;
}

int decoder_feed(JNIEnv *env, jobject decoder, const jshort *pcm, int count, int reset)
{
    int i;

    if (!d.created)
        return 0;
    cbEnv = env;
    cbDecoder = decoder;
    if (reset) {
        clearSignal();
        d.pos = 0;
        d.skipLeft = d.skip;
        if (!callback("jniCallbackWait", "()V"))
            return 1;
    }
    if (d.skipLeft > 0) {
        d.skipLeft--;
        return 1;
    }
    for (i = 0; i < count; i++)
        if (!feedSample(pcm[i]))
            break;
    return 1;
}

JNIEXPORT void JNICALL Java_ua_renlalix_decoder_DecoderNative_nativeCreateDecoder(JNIEnv *env,
        jobject thiz, jint boostLevel, jint skipCount, jint frameSize, jint quorum, jint trackLen,
        jchar startChunk, jchar endChunk)
{
    memset(&d, 0, sizeof d);
    d.boost = boostLevel;
    d.skip = skipCount;
    d.quorum = quorum > 0 ? quorum : 1;
    d.frameSize = frameSize;
    d.trackLen = trackLen;
    d.startChunk = startChunk;
    d.endChunk = endChunk;
    d.created = 1;
}

JNIEXPORT void JNICALL Java_ua_renlalix_decoder_DecoderNative_nativeStopDecoder(JNIEnv *env, jobject thiz)
{
    clearSignal();
}

JNIEXPORT void JNICALL Java_ua_renlalix_decoder_DecoderNative_nativeDestroyDecoder(JNIEnv *env, jobject thiz)
{
    d.created = 0;
}
