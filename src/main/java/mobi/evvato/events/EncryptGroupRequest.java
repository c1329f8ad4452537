/*
 * Bus event bundling an enabled flag, a chat id, a JSONObject keyPool and an oldChatKey string.
 * The constructor takes them in that order. getKeyPool returns the same JSONObject reference, so
 * changes to it are visible to every holder.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

import org.json.JSONObject;

public class EncryptGroupRequest implements Bus.Event {
    private boolean enabled;
    private String chatId;
    private JSONObject keyPool;
    private String oldChatKey;

    public EncryptGroupRequest(boolean enabled, String chatId, JSONObject keyPool, String oldChatKey) {
        this.enabled = enabled;
        this.chatId = chatId;
        this.keyPool = keyPool;
        this.oldChatKey = oldChatKey;
    }

    public String getOldChatKey() {
        return oldChatKey;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getChatId() {
        return chatId;
    }

    public JSONObject getKeyPool() {
        return keyPool;
    }
}
