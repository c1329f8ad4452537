/*
 * Bus event carrying a single chat id, fixed at construction.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class AlertRequest implements Bus.Event {
    private String chatId;

    public AlertRequest(String chatId) {
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }
}
