package org.bitcoinj.core;

import org.bitcoinj.wallet.KeyChainEventListener;

/**
 * Implementors can be notified of events that happen when a wallet changes due to receiving/sending money.
 */
public interface WalletEventListener extends KeyChainEventListener {
    /**
     * Called when a confidence change happens on a transaction in the wallet.
     */
    void onTransactionConfidenceChanged(Wallet wallet, Transaction tx);

    /** Called when money is received. */
    void onCoinsReceived(Wallet wallet, Transaction tx, Coin prevBalance, Coin newBalance);

    /**
     * Called when money is sent.
     */
    void onCoinsSent(Wallet wallet, Transaction tx, Coin prevBalance, Coin newBalance);

    /**
     * Called when the wallet changes.
     */
    void onWalletChanged(Wallet wallet);
}
