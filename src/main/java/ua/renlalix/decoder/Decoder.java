package ua.renlalix.decoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ua.renlalix.decoder.configs.ReaderConfig;
import ua.renlalix.decoder.reader.ReaderType;

public abstract class Decoder<RC extends ReaderConfig> {

    private static final int MSG_EVENT_DECODE_SUCCESS = 1;
    private static final int MSG_EVENT_DECODE_FAIL = 2;
    private static final int MSG_EVENT_DECODE_START = 3;
    private static final int MSG_EVENT_DECODE_WAIT = 4;
    private static volatile Decoder mInstance = null;
    private final EventListener mEventListener;
    private final Handler mHandler;

    protected Decoder(EventListener eventListener) {
        mEventListener = eventListener;

        Looper looper = Looper.myLooper();
        if (looper == null)
            looper = Looper.getMainLooper();
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_EVENT_DECODE_SUCCESS:
                        mEventListener.onDecodeSuccess((MaskedCard) msg.obj);
                        break;
                    case MSG_EVENT_DECODE_FAIL:
                        mEventListener.onDecodeFail();
                        break;
                    case MSG_EVENT_DECODE_START:
                        mEventListener.onDecodeStart();
                        break;
                    case MSG_EVENT_DECODE_WAIT:
                        mEventListener.onDecodeWait();
                        break;
                }
            }
        };
    }

    protected void performDecodeSuccess(MaskedCard result) {

        Message msg = Message.obtain();
        msg.what = MSG_EVENT_DECODE_SUCCESS;
        msg.obj = result;

        mHandler.sendMessage(msg);
    }

    protected void performDecodeFail() {
        mHandler.sendEmptyMessage(MSG_EVENT_DECODE_FAIL);
    }

    protected void performDecodeStart() {
        mHandler.sendEmptyMessage(MSG_EVENT_DECODE_START);
    }

    protected void performDecodeWait() {
        mHandler.sendEmptyMessage(MSG_EVENT_DECODE_WAIT);
    }

    protected void performDecodeEnable() {
        mEventListener.onDecodeEnable();
    }

    protected void performDecodeDisable() {
        mEventListener.onDecodeDisable();
    }

    protected void postToHandler(Runnable runnable) {
        mHandler.post(runnable);
    }

    protected final void destroyInstance() {
        synchronized (Decoder.class) {
            mInstance = null;
        }
    }

    /*
     * полезные методы
     */

    public static Decoder getInstance(ReaderType type, final Context context, final EventListener listener) {
        return getInstance(false, type, context, listener);
    }

    public static Decoder getInstance(boolean multi, ReaderType type, final Context context, final EventListener listener) {

        if ((type == ReaderType.btReader && multi) || mInstance != null)
            synchronized (Decoder.class) {
                mInstance = null;
            }

        if (mInstance == null)
            synchronized (Decoder.class) {
                if (mInstance == null) {
                    if (type == ReaderType.analog) {
                        mInstance = new DecoderNative(context, listener);
                    } else if (type == ReaderType.gs) {
                        mInstance = new DecoderGS(context, listener);
                    } else {
                        throw new RuntimeException("wtf ?");
                    }
                }
            }

        return mInstance;
    }

    /**
     * методы для переопределения
     */
    public abstract void switchOn();

    public abstract void switchOff();

    public abstract boolean isSwitchedOn();

    public abstract RC getConfig();

    public interface EventListener {
        void onDecodeEnable();

        void onDecodeDisable();

        void onDecodeStart();

        void onDecodeSuccess(MaskedCard card);

        void onDecodeFail();

        void onDecodeWait();
    }
}
