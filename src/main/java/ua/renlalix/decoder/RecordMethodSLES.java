/*
 * Recorder strategy backed by the native RecorderSLES library. createRecorder reads the frame size
 * that the base constructor stored in the shared configuration and hands it to native creation.
 * destroyRecorder delegates to native teardown. Its loopRecorder override has an empty body.
 */
package ua.renlalix.decoder;

import java.io.IOException;

@SuppressWarnings("all")
class RecordMethodSLES extends RecordMethod {
    private int mNativeData;

    public RecordMethodSLES(DecoderNative decoder) {
        super(decoder);
    }

    @Override
    public void createRecorder() throws IOException {
        // Unless setFrameSize was called later, this is the AudioRecord minimum buffer size
        // computed in the RecordMethod constructor.
        int frameSize = mConfig.getFrameSize();
        nativeCreateRecorder(frameSize);
    }

    @Override
    public void loopRecorder(DecoderNative decoder, short[] pcm, int count, boolean swapCalibrateData) throws IOException {
    }

    @Override
    public void destroyRecorder() throws IOException {
        nativeDestroyRecorder();
    }

    static {
        System.loadLibrary("RecorderSLES");
    }

    private native void nativeCreateRecorder(int size) throws IOException;

    private native void nativeLoopDecoderWithNativeRecorder(boolean swap, DecoderNative decoder) throws IOException;

    private native void nativeDestroyRecorder();
}
