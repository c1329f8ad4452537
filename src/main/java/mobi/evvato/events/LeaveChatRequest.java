/*
 * Bus event carrying one chat id, set at construction and read through getChatId.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class LeaveChatRequest implements Bus.Event {
    private String chatId;

    public LeaveChatRequest(String chatId) {
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }
}
