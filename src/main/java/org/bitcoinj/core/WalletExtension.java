package org.bitcoinj.core;

public interface WalletExtension {
    /** Returns an identifier that will be used to key this extension inside the wallet. */
    public String getWalletExtensionID();

    /** If true, then this wallet extension was required and any wallet that can't parse it should be rejected */
    public boolean isWalletExtensionMandatory();

    /** Will be stored in the wallet with the extension ID as the key. */
    public byte[] serializeWalletExtension();
}
