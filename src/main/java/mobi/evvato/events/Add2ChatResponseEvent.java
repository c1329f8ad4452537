/*
 * Bus event that stores a chat id, a list of user ids and a name from its constructor; getChatId
 * reads back the chat id.
 */
package mobi.evvato.events;

import java.util.List;

import mobi.evvato.Bus;

public class Add2ChatResponseEvent implements Bus.Event {
    private String chatId;
    private List<String> userIdS;
    private String name;

    public Add2ChatResponseEvent(String chatId, List<String> userIdS, String name) {
        this.chatId = chatId;
        this.userIdS = userIdS;
        this.name = name;
    }

    public String getChatId() {
        return chatId;
    }
}
