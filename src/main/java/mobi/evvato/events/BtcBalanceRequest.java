/*
 * SyncEvent request carrying an xPub string; the listener goes to the superclass constructor.
 */
package mobi.evvato.events;

public class BtcBalanceRequest extends SyncEvent {
    private String xPub;

    public BtcBalanceRequest(String xPub, SRespListener l) {
        super(l);
        this.xPub=xPub;
    }

    public String getxPub() {
        return xPub;
    }
}
