/*
 * Bus.Event with one full flag; the no-argument constructor keeps the default true, and the other
 * sets the flag explicitly.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class SyncContactsRequest implements Bus.Event {
    private boolean full = true;

    public SyncContactsRequest() {
    }

    public SyncContactsRequest(boolean full) {
        this.full = full;
    }

    public boolean isFull() {
        return full;
    }
}
