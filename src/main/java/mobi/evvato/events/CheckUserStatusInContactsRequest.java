/*
 * Bus event carrying a list of user id strings, which getUidS hands back by reference.
 */
package mobi.evvato.events;

import java.util.List;

import mobi.evvato.Bus;

public class CheckUserStatusInContactsRequest implements Bus.Event {
    private List<String> uidS;

    public CheckUserStatusInContactsRequest(List<String> uidS) {
        this.uidS = uidS;
    }

    public List<String> getUidS() {
        return uidS;
    }
}
