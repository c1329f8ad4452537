/*
 * Bus event carrying a single chat id, set once by its constructor.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class DelDialogEvent implements Bus.Event {
    private String chatId;

    public DelDialogEvent(String chatId) {
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }
}
