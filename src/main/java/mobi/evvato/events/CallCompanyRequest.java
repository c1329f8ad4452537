/*
 * Bus event bundling a chat id, a compUserId and a text string, all supplied at construction. The
 * three getters return them unchanged.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class CallCompanyRequest implements Bus.Event {
    private String chatId, compUserId, text;

    public CallCompanyRequest(String chatId, String compUserId, String text) {
        this.chatId = chatId;
        this.compUserId = compUserId;
        this.text = text;
    }

    public String getChatId() {
        return chatId;
    }

    public String getCompUserId() {
        return compUserId;
    }

    public String getText() {
        return text;
    }
}
