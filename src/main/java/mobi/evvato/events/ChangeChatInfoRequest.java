/*
 * Bus event carrying one chat id, set by the constructor and read through getChatId.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class ChangeChatInfoRequest implements Bus.Event {
    private String chatId;

    public ChangeChatInfoRequest(String chatId) {
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }
}
