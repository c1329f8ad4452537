/*
 * Bus event pairing a chat id with a boolean enabled flag. The constructor takes chatId first,
 * then the flag.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class ChangeChatEncryptionStatusEvent implements Bus.Event {
    private boolean isEnabled;
    private String chatId;

    public ChangeChatEncryptionStatusEvent(String chatId, boolean isEnabled) {
        this.isEnabled = isEnabled;
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
