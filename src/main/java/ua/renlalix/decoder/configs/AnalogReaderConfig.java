/*
 * Per-device tuning for the audio decoder. The constructor lowercases Build.MODEL, maps it to one
 * of the MODEL_ ids, and applies that model's quorum, skip count, boost level and up-data value,
 * then divides the skip count by the frame flex. The boost level is resolved lazily: zero means
 * unset and falls back to the model's configured level. The frame size and track settings are not
 * derived from the model. The frame size is supplied from outside, for example by RecordMethod,
 * and the track settings keep their defaults until setTrackConfig is called.
 */
package ua.renlalix.decoder.configs;

import android.os.Build;

@SuppressWarnings("all")
public class AnalogReaderConfig implements ReaderConfig {

    /**
     * Set to 5 for every model; there is no setter.
     */
    private int mQuorum;
    private int mSkipCount;
    /**
     * Cached lowercased Build.MODEL from the last getModel call.
     */
    private String model;

    /**
     * Ids returned by getModel and switched on in onConfigureDecoderForModel. MODEL_S5830 has no
     * case, so it gets the same values as MODEL_DEFAULT.
     */
    protected static final int MODEL_DEFAULT = 0;
    protected static final int MODEL_S5300 = 1;
    protected static final int MODEL_S5302 = 2;
    protected static final int MODEL_A510E = 3;
    protected static final int MODEL_S5830 = 4;
    protected static final int MODEL_S5660 = 5;
    protected static final int MODEL_JY_G3 = 6;
    protected static final int MODEL_MEDIAPAD_7_LITE = 7;
    protected static final int MODEL_S7562 = 8;
    protected static final int MODEL_GTS6102 = 9;

    /**
     * Package-private; the constructor resets it to false.
     */
    boolean mUseNative = false;

    /**
     * Zero means unset; getBoostLevel replaces it with mConfiguredBoostLevel.
     */
    private int mBoostLevel = 0;
    private int mConfiguredBoostLevel = 0;

    private int mFrameFlex = 1;
    private int mFrameSize;
    /**
     * -1 until setTrackConfig supplies a length.
     */
    private int mTrackLen = -1;
    private char mChunkStart = '1';
    private char mChunkEnd   = '1';
    /**
     * Not reset per model: it stays 0 except for S5300 and GTS6102, which set 135.
     */
    private short mUpData=0;
    private boolean mNeedReset;

    public AnalogReaderConfig() {
        mUseNative = false;
        // This is an overridable method called from the constructor, so a subclass override runs
        // before that subclass's own field initializers.
        onConfigureDecoderForModel(getModel());
        // onConfigureDecoderForModel sets the flex to 1, so the skip count is unchanged unless an
        // override sets a larger flex. For example, skip 50 with flex 2 becomes 25, and integer
        // division truncates 25 with flex 2 to 12.
        mSkipCount /= mFrameFlex;
    }

    /**
     * The values are reset first, so models with no case keep a quorum of 5, a skip count of 0 and
     * a boost of 150.
     */
    protected void onConfigureDecoderForModel(int model) {
        mQuorum = 5;
        mFrameFlex = 1;
        mSkipCount = 0;
        mNeedReset = false;
        mConfiguredBoostLevel = 150;
        switch (model) {
            case MODEL_S5660:
                mSkipCount = 10;
                mConfiguredBoostLevel = 200;
                break;
            case MODEL_S5300:
                mSkipCount = 20;
                mConfiguredBoostLevel = 280;
                mUpData=135;
                break;
            case MODEL_S5302:
                mConfiguredBoostLevel = 100;
                break;
            case MODEL_MEDIAPAD_7_LITE:
                mConfiguredBoostLevel = 100;
                break;
            case MODEL_A510E:
                mSkipCount = 10;
                mConfiguredBoostLevel = 220;
                break;
            case MODEL_S7562:
                mSkipCount =50;
                mConfiguredBoostLevel = 200;
                break;
            case MODEL_GTS6102:
                mSkipCount =50;
                mConfiguredBoostLevel = 200;
                mUpData=135;
                break;
            case MODEL_JY_G3:
                mSkipCount = 60;
                break;
        }
    }

    /**
     * Checks run in order and mix substring and exact matches. For example, "GT-S5660" becomes
     * "gt-s5660", contains "s5660" and maps to MODEL_S5660. Any model containing "5300" wins
     * before later checks, while "gt-s5302", "mediapad 7 lite", "gt-s6102" and "gt-s7562" must
     * match exactly.
     */
    private int getModel() {
        model = Build.MODEL.toLowerCase();
        return model.contains("5300") ? MODEL_S5300 : model.equals("gt-s5302") ? MODEL_S5302 : model.contains("a510e") ? MODEL_A510E:
                model.contains("s5830")? MODEL_S5830: model.contains("s5660")? MODEL_S5660:
                        model.contains("jy-g3")? MODEL_JY_G3: model.equals("mediapad 7 lite")? MODEL_MEDIAPAD_7_LITE:
                                model.equals("gt-s6102")? MODEL_GTS6102:
                                    model.equals("gt-s7562")? MODEL_S7562 : MODEL_DEFAULT;
    }

    public short getUpData(){
        return mUpData;
    }

    public int getSkipCount() {
        return  mSkipCount ;
    }



    @SuppressWarnings("unused")
    public void setSkipCount( int skip) {
        mSkipCount=skip;
    }

    /**
     * Uses the raw manufacturer and model, not the lowercased value cached in the model field.
     */
    public String getModelName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }


    public void setFrameFlex(int frameFlex) {
        mFrameFlex = frameFlex;
    }


    public int getFrameFlex() {
        return mFrameFlex;
    }

    public void setBoostLevel(int level) {
        mBoostLevel = level;
    }

    /**
     * For an S5300 with no setBoostLevel call, this returns 280 and stores it. A later
     * setBoostLevel(0) makes the next read fall back to the configured level again.
     */
    public int getBoostLevel() {
        if(mBoostLevel == 0)  {
            mBoostLevel = mConfiguredBoostLevel;
        }
        return mBoostLevel;
    }

    public int getConfiguredBoostLevel() {
        return mConfiguredBoostLevel;
    }


    public boolean isUseNative() {
        return mUseNative;
    }


    public int getQuorum() {
        return mQuorum;
    }


    public boolean isNeedReset() {
        return mNeedReset;
    }

    public int getFrameSize() {
        return mFrameSize;
    }
    public void setFrameSize(int value){
        mFrameSize = value;
    }

    @SuppressWarnings("unused")
    public void setTrackConfig(int trackLen, char start, char end) {
        mTrackLen = trackLen;
        mChunkStart = start;
        mChunkEnd = end;
    }
    public int getTrackLen() {
        return mTrackLen;
    }
    public char getStartChunk() {
        return mChunkStart;
    }
    public char getEndChunk() {
        return mChunkEnd;
    }

}
