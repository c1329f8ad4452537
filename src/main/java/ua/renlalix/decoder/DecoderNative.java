package ua.renlalix.decoder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.IOException;
import java.util.Random;

import ua.renlalix.decoder.configs.AnalogReaderConfig;
import ua.renlalix.decoder.configs.ReaderConfig;

final class DecoderNative extends Decoder {

    static {
        System.loadLibrary("DecoderNative");
    }

    private static final int MESSAGE_BUFFER_DATA = 100;

    private static int[] mSampleRates = new int[]{44100, 22050, 11025, 8000};



    boolean mExitThread = false;

    int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    int RECORDER_SAMPLERATE = 44100;
    private boolean mFlagIsOpen = false;
    private boolean mFlagIsSwitched = false;
    private boolean mFlagIsDisableReader = false;
    private boolean mFlagIsEnableReader = false;

    private final int BUFF_COUNT = 32;

    private int mNativeData;

    private final Object mMutexIsOpen = new Object();
    private final Context mContext;

    private AudioManager mAudioManager;
    private RecordMethod mRecordMethod;


    private Thread mDecoderThread;
    private Thread mRecorderThread;
    private AnalogReaderConfig mConfig;
    private final Handler mMainHandler = new Handler();
    private Handler mMessageHandler;

    private HandlerThread mHandlerThread;


    int bufferSize = 0;

    AudioRecord mAudioRecord = null;

    Thread mRecordingThread;
    AudioTrack mAudioTrack;

    public AudioRecord findAudioRecord() {

        for (int rate : mSampleRates) {
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                    try {
                        bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            // check if we can instantiate and have a success
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat, bufferSize * 10);

                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                                return recorder;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return null;
    }

    public boolean initRecorder() {

        mAudioRecord = findAudioRecord();
        if (mAudioRecord != null && mAudioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
            return true;
        } else
            return false;
    }

    public boolean startRecorder() {
        if ((mAudioRecord != null) && (mAudioRecord.getState() != AudioRecord.STATE_UNINITIALIZED)) {
            if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                mAudioRecord.stop();
            }
            mAudioRecord.release();
        }

        if (initRecorder()) {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, RECORDER_SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_8BIT, 88200, AudioTrack.MODE_STATIC);
            mAudioTrack.setStereoVolume(1.0f, 1.0f);


            Random random = new Random();
            short[] track = new short[88200];
            int rand = random.nextInt(60000);
            for (int i = 0; i < track.length; i += 2) {
                track[i] = (short) (rand - 32000);
                track[i + 1] = (short) (rand - 32000);
            }
            mAudioTrack.write(track, 0, track.length);
            mAudioTrack.setLoopPoints(0, 200, -1);
            mAudioTrack.play();


            mAudioRecord.startRecording();
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
            return true;
        }
        return false;
    }

    public int readRecorder(short[] tempBuffer) {

        if (mAudioRecord != null)
            return mAudioRecord.read(tempBuffer, 0, tempBuffer.length);
        else
            return -3; // no audio record
    }

    public void stopRecorder() {
        if (mAudioRecord != null) {
            if (mAudioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                mAudioRecord.stop();
                mAudioRecord.release();
                mAudioRecord = null;
            }
        }
    }

    /**
     * соединить с модулями устройства
     */
    DecoderNative(Context context, EventListener eventListener) {

        super(eventListener);
        mContext = context;

        mConfig = new AnalogReaderConfig();

        if (mConfig.isUseNative())
            mRecordMethod = new RecordMethodSLES(this);
        else
            mRecordMethod = new RecordMethodJNI(this);

        nativeCreateDecoder(mConfig.getBoostLevel(), mConfig.getSkipCount(), mConfig.getFrameSize(), mConfig.getQuorum(), mConfig.getTrackLen(), mConfig.getStartChunk(), mConfig.getEndChunk());


        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (initRecorder() && startRecorder()) {

            mHandlerThread = new HandlerThread("MessageHandler") {

                @Override
                protected void onLooperPrepared() {
                    mMessageHandler = new Handler(mHandlerThread.getLooper()) {
                        @Override
                        public void handleMessage(Message msg) {

                            switch (msg.what) {
                                case MESSAGE_BUFFER_DATA:
                                    int dataCount = msg.arg1;
                                    short[] sData = (short[]) msg.obj;

                                    try {
                                        mRecordMethod.loopRecorder(DecoderNative.this, sData, sData.length, msg.arg2 == 1);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    break;
                            }
                        }
                    };
                }
            };
            mHandlerThread.start();

            mRecordingThread = new Thread("AudioRecorder Thread") {
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    recordLoop();
                }
            };
            mRecordingThread.start();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (mFlagIsOpen) {
            throw new IllegalStateException(DecoderNative.class.getSimpleName() + " was not closed exception");
        }
    }

    public void recordLoop() {

        short[][] sData = new short[BUFF_COUNT][bufferSize >> 1];

        int buffNdx = 0;

        do {

            boolean swapCalibrateData = true;

            if (!mAudioManager.isWiredHeadsetOn()) {
                if (!mFlagIsDisableReader) {
                    mFlagIsDisableReader = true;
                    mFlagIsEnableReader = false;
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            performDecodeDisable();
                        }
                    });
                }

                if (mMessageHandler != null)
                    mMessageHandler.removeMessages(MESSAGE_BUFFER_DATA);

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } else {

                if (!mFlagIsEnableReader) {
                    mFlagIsEnableReader = true;
                    mFlagIsDisableReader = false;
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            performDecodeEnable();
                        }
                    });
                    swapCalibrateData = false;
                }

                if (mAudioManager.isWiredHeadsetOn()) {

                    int read = readRecorder(sData[buffNdx % sData.length]);

                    if (read == AudioRecord.ERROR_INVALID_OPERATION) {
                        throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
                    } else if (read == AudioRecord.ERROR_BAD_VALUE) {
                        throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
                    }
                    if (mAudioManager.isWiredHeadsetOn()) {
                        Message mess = new Message();
                        mess.what = MESSAGE_BUFFER_DATA;
                        mess.obj = sData[buffNdx % sData.length];
                        mess.arg1 = read;
                        if (swapCalibrateData)
                            mess.arg2 = 1;
                        else
                            mess.arg2 = 0;
                        if (mAudioManager.isWiredHeadsetOn())
                            mMessageHandler.sendMessage(mess);
                    }

                    buffNdx = ++buffNdx % BUFF_COUNT;
                }
            }

        } while (!mExitThread);


    }

    /**
     * вкл/откл устройство декодера
     */
    @Override
    public final void switchOn() {
        mFlagIsSwitched = true;
    }

    @Override
    public final void switchOff() {
        mFlagIsSwitched = false;
        mExitThread = true;
        try {
            if (mRecordingThread != null)
                mRecordingThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (mHandlerThread != null) {
            mMessageHandler.removeMessages(MESSAGE_BUFFER_DATA);
            mHandlerThread.quit();
        }

        stopRecorder();
        mExitThread = false;
    }

    @Override
    public final boolean isSwitchedOn() {
        return mFlagIsSwitched;
    }

    @Override
    public final ReaderConfig getConfig() {
        return mConfig;
    }

    /**
     * управление жизненым циклом
     */
    protected void pause() {

        synchronized (mMutexIsOpen) {
            if (!mFlagIsOpen)
                return;
            mFlagIsOpen = false;
        }

        try {
            mRecorderThread.join();
        } catch (InterruptedException ignored) {
        }

        try {
            mRecordMethod.destroyRecorder();
        } catch (IOException ignored) {
        }

        nativeStopDecoder();

        try {
            mDecoderThread.join();
        } catch (InterruptedException ignored) {
        }
    }

    protected void resume() {

        boolean isOpen;

        synchronized (mMutexIsOpen) {
            isOpen = mFlagIsOpen;
        }

        if (isOpen)
            throw new RuntimeException("DecoderBlackImpl already opened");

        synchronized (mMutexIsOpen) {
            mFlagIsOpen = true;
        }

        try {
            mRecordMethod.createRecorder();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mRecorderThread = new Thread("RecorderThread") {
            @Override
            public void run() {
            }
        };
        mRecorderThread.start();

    }


    /**
     * помощники
     */
    private void jniCallbackSuccess(final String track, final String masked, final short month, final short year) {
        performDecodeSuccess(new Card(masked, track, year, month));
    }

    private void jniCallbackFail() {
        performDecodeFail();
    }

    private void jniCallbackStart() {
        performDecodeStart();
    }

    private void jniCallbackWait() {
        performDecodeWait();
    }

    /**
     * native фичи
     */
    private native void nativeCreateDecoder(int boostLevel, int skipCount, int frameSize, int quorum, int trackLen, char startChunk, char endChunk);

    private native void nativeStopDecoder();

    private native void nativeDestroyDecoder();

    private native void nativeLoopDecoder();
}
