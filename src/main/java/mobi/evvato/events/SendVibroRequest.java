/*
 * Bus.Event holding a chat id, a message id and an isBegin flag, all set in the constructor.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class SendVibroRequest implements Bus.Event {
    private String msgId;
    private boolean isBegin;
    private String chatId;

    /**
     * Takes chatId before msgId; both are Strings, so swapped arguments still compile.
     */
    public SendVibroRequest(String chatId, String msgId, boolean isBegin) {
        this.chatId = chatId;
        this.msgId = msgId;
        this.isBegin = isBegin;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getChatId() {
        return chatId;
    }

    public boolean isBegin() {
        return isBegin;
    }
}
