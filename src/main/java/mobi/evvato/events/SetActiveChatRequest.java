/*
 * Bus.Event carrying one chat id, stored by the constructor and only read afterwards.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class SetActiveChatRequest  implements Bus.Event {
    private String chatId;

    public SetActiveChatRequest(String id) {
        chatId = id;
    }

    public String getChatId() {
        return chatId;
    }
}
