/*
 * Bus event pairing a chat id with an int status, both fixed at construction and exposed through
 * getters.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class ChangeDialogStatusEvent implements Bus.Event {
    private String chatId;
    private int status;

    public ChangeDialogStatusEvent(String chatId, int status) {
        this.chatId = chatId;
        this.status = status;
    }

    public String getChatId() {
        return chatId;
    }

    public int getStatus() {
        return status;
    }
}
