/*
 * Bus.Event carrying a ChatUser with a flag that is true when the contact was added and false
 * otherwise; both are fixed at construction.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;
import mobi.evvato.model.ChatUser;

public class SetContactEvent implements Bus.Event {
    private ChatUser contact;
    private boolean isAdded;

    public SetContactEvent(ChatUser cu, boolean isAdded) {
        this.contact = cu;
        this.isAdded = isAdded;
    }

    public ChatUser getContact() {
        return contact;
    }

    public boolean isAdded() {
        return isAdded;
    }
}
