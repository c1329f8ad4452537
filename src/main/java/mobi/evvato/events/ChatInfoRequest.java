/*
 * Bus event carrying one chat id, supplied at construction and returned by getChatId.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class ChatInfoRequest implements Bus.Event {
    private String chatId;

    public ChatInfoRequest(String chatId) {
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }
}
