/*
 * Abstract EMV configuration for a reader that talks over Bluetooth streams supplied through
 * setBluetoothIO. A listener is registered with an int card type, not the TypeCard enum.
 * EmvListener extends a private event interface, so implementers must also provide the card
 * detection, PIN, reinsert, disconnect, amount and socket close callbacks. The ARPC send carries
 * an online flag and an authorization code in addition to the response.
 */
package ua.renlalix.decoder.configs;

import java.io.InputStream;
import java.io.OutputStream;

import ua.renlalix.decoder.EmvParams;

@SuppressWarnings("all")
public abstract class BluetoothReaderConfig extends EmvReaderConfig {
    public abstract void setEmvParams(EmvParams emvParams);
    public abstract void setEmvListener(EmvListener listener, int typeCard);
    public abstract ArpcCallBack getArpcCallBack();
    public abstract void setBluetoothIO(InputStream inputStream, OutputStream outputStream);
    public interface ArpcListener {
        void onArpcSuccsess();
        void onArpcFailed();}
    public interface ArpcCallBack {
        /**
         * isOnlineSend and authCode are passed alongside the response string that the other
         * ArpcCallBack variants take alone.
         */
        void onArpcSend(boolean isOnlineSend, String arpc, String authCode, ArpcListener arpcListener);}
    /**
     * Outside code cannot name CardEventListener, but it still has to implement its six methods
     * through this interface.
     */
    public interface EmvListener extends CardEventListener {
        void onEmvPayWithOutPin(EmvDataCallBack cb);
        void onTransError(int step, int stepReanson, String transRespCode);}
    private interface CardEventListener{
        void onDetectedCard();
        void onPinNeeded();
        void onReinsertCardNeeded();
        void onDisconnected();
        void onAmountIntroduced(String amount);
        void socketClose();
    }
}
