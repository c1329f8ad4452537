/*
 * Bus event naming a chat id and, optionally, two packet ids, bothPacketId and topPacketId. The
 * three-argument constructor takes chatId last.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class GetHistoryRequest implements Bus.Event {
    private String bothPacketId, topPacketId, chatId;

    public GetHistoryRequest(String bothPacketId, String topPacketId, String chatId) {
        this.bothPacketId = bothPacketId;
        this.topPacketId = topPacketId;
        this.chatId = chatId;
    }

    /**
     * Chat-only form; both packet id getters then return null.
     */
    public GetHistoryRequest(String chatId) {
        this.chatId = chatId;
    }

    public String getBothPacketId() {
        return bothPacketId;
    }

    public String getTopPacketId() {
        return topPacketId;
    }

    public String getChatId() {
        return chatId;
    }

}
