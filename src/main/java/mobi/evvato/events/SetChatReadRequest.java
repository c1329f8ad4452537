/*
 * Bus.Event carrying the id of one chat, set in the constructor and read through getChatId.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class SetChatReadRequest implements Bus.Event {
    private String chatId;

    public SetChatReadRequest(String chatId) {
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }
}
