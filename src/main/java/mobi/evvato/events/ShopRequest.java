/*
 * Bus.Event carrying one chat id, fixed by the constructor and read through getChatId.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class ShopRequest implements Bus.Event {
    private String chatId;

    public ShopRequest(String chatId) {
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }
}
