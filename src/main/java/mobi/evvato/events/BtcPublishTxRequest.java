/*
 * SyncEvent request carrying a b58tx string, passing its listener to the SyncEvent constructor
 * first.
 */
package mobi.evvato.events;

public class BtcPublishTxRequest extends SyncEvent {
    private String b58tx;

    public BtcPublishTxRequest(String b58tx, SRespListener l) {
        super(l);
        this.b58tx=b58tx;
    }

    public String getB58tx() {
        return b58tx;
    }
}
