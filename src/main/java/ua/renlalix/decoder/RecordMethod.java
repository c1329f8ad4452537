/*
 * Base for audio recorder strategies used by the decoder. The constructor takes the decoder's
 * configuration, which must be an AnalogReaderConfig. It asks AudioRecord for the minimum buffer
 * size for 44100 Hz mono 16-bit PCM and stores that size as the configuration's frame size.
 * Subclasses can then read it back when they create their recorder.
 */
package ua.renlalix.decoder;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.IOException;

import ua.renlalix.decoder.configs.AnalogReaderConfig;

abstract class RecordMethod {

    protected final int DEFAULT_FRAME_SIZE;
    protected final int frequency = 44100;
    protected final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    protected final int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;

    protected final DecoderNative mDecoder;
    protected final AnalogReaderConfig mConfig;

    protected RecordMethod(DecoderNative mDecoder) {
        this.mDecoder = mDecoder;
        // The cast throws ClassCastException if the decoder holds any other configuration type.
        mConfig = (AnalogReaderConfig) mDecoder.getConfig();
        DEFAULT_FRAME_SIZE = AudioRecord
                .getMinBufferSize(frequency, channelConfiguration, audioEncoding);
        // Writing the size into the shared config overwrites any frame size set earlier, so later
        // readers such as RecordMethodSLES.createRecorder see this value.
        mConfig.setFrameSize(DEFAULT_FRAME_SIZE);
    }

    public abstract void createRecorder() throws IOException;

    public abstract void destroyRecorder() throws IOException;

    public abstract void loopRecorder(DecoderNative decoder, short[] pcm, int count, boolean swapCalibrateData) throws IOException;

}
