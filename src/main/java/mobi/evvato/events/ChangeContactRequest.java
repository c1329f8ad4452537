/*
 * Bus event built from either a user id string or a ChatUser, leaving the other field null.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;
import mobi.evvato.model.ChatUser;

public class ChangeContactRequest implements Bus.Event {
    private String userId;
    private ChatUser cu;

    public ChangeContactRequest(String userId) {
        this.userId = userId;
    }

    public ChangeContactRequest(ChatUser cu){
        this.cu = cu;
    }

    public ChatUser getChatUser() {return cu;}

    /**
     * Uses the ChatUser's id when no user id was given; a null ChatUser then throws
     * NullPointerException.
     */
    public String getUserId() {
        return userId != null ? userId : cu.getUserId();
    }
}
