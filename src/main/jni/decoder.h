/* The magnetic-stripe decoder of libDecoderNative, fed by libRecorderJNI. */
#ifndef DECODER_H
#define DECODER_H

#include <jni.h>

/* Feeds count samples of 16-bit mono PCM (44.1 kHz) to the decoder; the
 * callbacks go to decoder's jniCallback* methods. reset starts afresh (the
 * first buffer after the reader was plugged in). Returns 0 when no decoder
 * was created. */
int decoder_feed(JNIEnv *env, jobject decoder, const jshort *pcm, int count, int reset);

#endif
