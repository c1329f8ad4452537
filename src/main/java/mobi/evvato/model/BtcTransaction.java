/*
 * Holds a hash, a long time and an amount kept as a String, exposed only through getters.
 */
package mobi.evvato.model;

public class BtcTransaction {

    private String hash;
    private long time;
    private String amount;

    public String getHash() {
        return hash;
    }

    public long getTime() {
        return time;
    }

    public String getAmount() {
        return amount;
    }

}
