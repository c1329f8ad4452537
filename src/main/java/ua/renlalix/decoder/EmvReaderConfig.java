/*
 * Abstract reader configuration, built on SecureReaderConfig, that declares a chain of EMV
 * callbacks whose parameter types link each step. The listener's onEmvRequestPin hands over an
 * EmvConfirmer. Its confirm takes an application id and a PinCallback. On success that callback
 * receives ICC data, a masked card number and an ArpcCallBack. onArpcSend then passes the server
 * response together with an ArpcListener that reports success or failure.
 */
package ua.renlalix.decoder;

import ua.renlalix.decoder.configs.SecureReaderConfig;

public abstract class EmvReaderConfig extends SecureReaderConfig {
    @SuppressWarnings("unused")
    public abstract void setEmvParams(EmvParams emvParams);
    public abstract void notifyReadPin();
    public abstract void setEmvListener(EmvListener listener);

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

        @SuppressWarnings("unused")
        void isCkeckCard(boolean check);

    }

    public interface PinCallback {
        /**
         * The ArpcCallBack passed here is how the implementer later sends the server response back
         * into the reader.
         */
        void onPinSuccess(String iccData, String maskPan, ArpcCallBack pinSentListener);

        void onPinFailed();
    }

    public interface EmvListener {
        void onEmvTimeout();

        void onEmvRequestPin(EmvConfirmer emvConfirmer);
    }
}
