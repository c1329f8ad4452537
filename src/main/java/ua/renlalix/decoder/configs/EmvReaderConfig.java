/*
 * Abstract base that adds a provider of card track and ICC data strings on top of
 * SecureReaderConfig.
 */
package ua.renlalix.decoder.configs;

@SuppressWarnings("all")
public abstract class EmvReaderConfig extends SecureReaderConfig {

    public interface EmvDataCallBack {
        String getTrack();

        String getIccData();
    }
    public abstract EmvDataCallBack getEmvDataCallBack();



}
