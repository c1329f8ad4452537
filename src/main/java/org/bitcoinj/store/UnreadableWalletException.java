package org.bitcoinj.store;

public class UnreadableWalletException extends Exception {
}
