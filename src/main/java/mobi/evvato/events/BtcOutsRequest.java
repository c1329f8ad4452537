/*
 * SyncEvent request carrying an xPub string; the listener is passed to the SyncEvent constructor.
 */
package mobi.evvato.events;

public class BtcOutsRequest extends SyncEvent {
    private String xPub;

    public BtcOutsRequest(String xPub, SRespListener l) {
        super(l);
        this.xPub=xPub;
    }

    public String getxPub() {
        return xPub;
    }
}
