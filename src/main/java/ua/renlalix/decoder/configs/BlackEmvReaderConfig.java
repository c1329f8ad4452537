/*
 * Abstract EMV configuration built on the configs package's EmvReaderConfig, so it inherits
 * getEmvDataCallBack and the xNode slot. Its nested interfaces are separate types from the
 * same-named ones in ua.renlalix.decoder.EmvReaderConfig. Here PinCallback can also report a card
 * without a chip, and success yields an EmvDataCallBack carrying track and ICC data rather than
 * raw strings. The listener can also signal a missing reader or payment without PIN. The ARPC
 * sender is exposed through getArpcCallBack.
 */
package ua.renlalix.decoder.configs;

import ua.renlalix.decoder.EmvParams;

public abstract class BlackEmvReaderConfig extends EmvReaderConfig {
    @SuppressWarnings("unused")
    public abstract void setEmvParams(EmvParams emvParams);
    public abstract void notifyReadPin();
    public abstract void setEmvListener(EmvListener listener);
    public abstract void startingEmv();
    public abstract ArpcCallBack getArpcCallBack();


    /**
     * reader fetched response from server
     */

    public interface ArpcListener {
        void onArpcSuccsess();
        void onArpcFailed();
    }


    public interface ArpcCallBack {
        /**
         * reader send response to server
         */
        void onArpcSend(String arpc, ArpcListener arpcListener);
    }

    public interface EmvConfirmer {
        void confirm(String aid, PinCallback pinCallback);
    }

    public interface PinCallback {
        /**
         * An extra outcome that the other PinCallback variant lacks, reported instead of success
         * or failure.
         */
        void onNotChip();
        void onPinSuccess(EmvDataCallBack cb);

        void onPinFailed();
    }

    @SuppressWarnings("unused")
    public interface EmvListener {
        /**
         * Reported instead of any PIN request when no reader is present.
         */
        void noReader();

        void onEmvTimeout();

        void onEmvRequestPin(EmvConfirmer emvConfirmer);
        void onEmvPayWithOutPin(EmvDataCallBack cb);
    }

}
