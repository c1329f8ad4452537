/*
 * NFC configuration that takes EMV parameters and a listener bound to an IsoDep connection. The
 * outcome is reported either as success, with a card number and a hashCardExpire string, or as an
 * error giving the step, the reason and the response code.
 */
package ua.renlalix.decoder.configs;

import android.nfc.tech.IsoDep;

import ua.renlalix.decoder.EmvParams;

@SuppressWarnings("all")
public abstract class NfcReaderConfig extends SecureReaderConfig {
    public abstract void setEmvParams(EmvParams emvParams);
    public abstract void setEmvListener(EmvListener listener, IsoDep mIsoDep);
    public interface EmvListener {
        void onTransSuccess(String cardNumber, String hashCardExpire);
        void onTransError(int step, int stepReason, String transRespCode);
    }
}
