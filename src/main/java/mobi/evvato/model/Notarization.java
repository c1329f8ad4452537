/*
 * Holds a file name with a transaction id and an optional time. The two-argument constructor
 * leaves time at 0, and time has no getter.
 */
package mobi.evvato.model;

public class Notarization {
    private String fname;
    private String txId;
    private long time;

    public Notarization(String fname, String txId) {
        this.fname = fname;
        this.txId = txId;
    }

    public Notarization(String fname, String txId, long time) {
        this.fname = fname;
        this.txId = txId;
        this.time = time;
    }

    public String getFname() {
        return fname;
    }

    public String getTxId() {
        return txId;
    }
}
