/*
 * Bus event wrapping one ChatUser, given to the constructor and returned by getChatUser.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;
import mobi.evvato.model.ChatUser;

public class RemoveContactRequest implements Bus.Event {
    private ChatUser cu;

    public RemoveContactRequest(ChatUser cu) {
        this.cu = cu;
    }

    public ChatUser getChatUser() {
        return cu;
    }
}
