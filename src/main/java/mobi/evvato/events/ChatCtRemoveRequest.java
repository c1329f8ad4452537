/*
 * Bus event naming a chat id and a list of ids. getIds returns the caller's own list reference,
 * not a copy.
 */
package mobi.evvato.events;

import java.util.List;

import mobi.evvato.Bus;

public class ChatCtRemoveRequest implements Bus.Event {
    private String chatId;
    private List<String> ids;

    public ChatCtRemoveRequest(String chatId, List<String> ids) {
        this.chatId = chatId;
        this.ids = ids;
    }

    public String getChatId() {
        return chatId;
    }

    public List<String> getIds() {
        return ids;
    }
}
