/*
 * Bus event naming a company id and a chat id; the constructor takes compId first, then chatId.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class GetCompanyOperatorsRequest implements Bus.Event {
    private String compId, chatId;


    public GetCompanyOperatorsRequest(String compId, String chatId) {
        this.compId = compId;
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }

    public String getCompId() {
        return compId;
    }
}
