/*
 * Bus event wrapping a list of ChatUser results; getUsers returns the list reference given to the
 * constructor.
 */
package mobi.evvato.events;

import java.util.List;

import mobi.evvato.Bus;
import mobi.evvato.model.ChatUser;

public class FindCtByPhoneResponseEvent implements Bus.Event {
    private List<ChatUser> users;

    public FindCtByPhoneResponseEvent(List<ChatUser> users) {
        this.users = users;
    }

    public List<ChatUser> getUsers() {
        return users;
    }
}
