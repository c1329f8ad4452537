/*
 * Bus event reporting a boolean status for a single uid. Each instance covers one uid, unlike the
 * list-based request.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class CheckUserStatusInContactsResponseEvent implements Bus.Event {
    private String uid;
    private boolean status;

    public CheckUserStatusInContactsResponseEvent(String uid, boolean status) {
        this.uid = uid;
        this.status = status;
    }

    public String getUid() {
        return uid;
    }

    public boolean getStatus() {
        return status;
    }
}
