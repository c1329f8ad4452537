/* libRecorderJNI: hands each buffer that DecoderNative's recorder read to the
 * decoder of libDecoderNative (RecordMethodJNI.loopDecoderWithJNIRecorder). */
#include "decoder.h"

JNIEXPORT void JNICALL Java_ua_renlalix_decoder_RecordMethodJNI_loopDecoderWithJNIRecorder(JNIEnv *env,
        jobject thiz, jobject decoder, jshortArray pcm, jint count, jboolean swapCalibrateData)
{
    jsize len = (*env)->GetArrayLength(env, pcm);
    jshort *s;
    int ok;

    if (count > len)
        count = len;
    s = (*env)->GetShortArrayElements(env, pcm, NULL);
    if (s == NULL)
        return;
    /* swapCalibrateData is false for the first buffer after the reader is plugged in */
    ok = decoder_feed(env, decoder, s, count, !swapCalibrateData);
    (*env)->ReleaseShortArrayElements(env, pcm, s, JNI_ABORT);
    if (!ok && !(*env)->ExceptionCheck(env))
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "no decoder: nativeCreateDecoder was not called");
}
