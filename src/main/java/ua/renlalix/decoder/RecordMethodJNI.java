/*
 * Recorder strategy whose decoding loop runs in the native RecorderJNI library. loopRecorder
 * passes the decoder, PCM buffer, count and swap flag straight to the native method.
 * createRecorder does nothing on the Java side. destroyRecorder stops and releases the held
 * AudioRecord and then clears the reference.
 */
package ua.renlalix.decoder;

import android.media.AudioRecord;

import java.io.IOException;

@SuppressWarnings("all")
class RecordMethodJNI extends RecordMethod {
    private int mNativeData;
    @SuppressWarnings("FieldCanBeLocal")
    private AudioRecord mAudioRecord;

    public RecordMethodJNI(DecoderNative decoder) {
        super(decoder);
    }

    @Override
    public void createRecorder() throws IOException {
    }

    @Override
    public void loopRecorder(DecoderNative decoder, short[] pcm, int count, boolean swapCalibrateData) throws IOException {
        loopDecoderWithJNIRecorder(decoder, pcm, count, swapCalibrateData);
    }

    static {
        // Runs once at class initialization; if the library cannot be loaded, an
        // UnsatisfiedLinkError is thrown before any instance exists.
        System.loadLibrary("RecorderJNI");
    }

    private native void loopDecoderWithJNIRecorder(DecoderNative decoder, short[] pcm, int count, boolean swapCalibrateData) throws IOException;

    @Override
    public void destroyRecorder() throws IOException {
        // stop must come before release, since an AudioRecord cannot be used after release.
        mAudioRecord.stop();
        mAudioRecord.release();
        mAudioRecord = null;

    }
}
