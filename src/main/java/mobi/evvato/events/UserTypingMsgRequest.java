/*
 * Bus.Event naming a chat and, optionally, a text, both fixed at construction.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class UserTypingMsgRequest implements Bus.Event {
    private String chat;
    private String text;

    public UserTypingMsgRequest(String chat, String text) {
        this.chat = chat;
        this.text = text;
    }

    /**
     * text stays null with this constructor, so callers of getText must handle null.
     */
    public UserTypingMsgRequest(String mChatId) {
        this.chat = mChatId;
    }

    public String getText() {
        return text;
    }

    public String getChat() {
        return chat;
    }
}
