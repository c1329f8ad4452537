/*
 * Bus.Event bundling a chat's new name, description, icon bytes with their type string, and the
 * chat id, all fixed at construction.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class SetChatProfileRequest implements Bus.Event {
    private String name;
    private byte[] icon;
    private String description;
    private String chatId;
    private String iconType;

    /**
     * iconType comes before chatId; both are Strings, so swapped arguments still compile.
     */
    public SetChatProfileRequest(String name, byte[] icon, String description, String iconType, String chatId) {
        this.name = name;
        this.icon = icon;
        this.description = description;
        this.iconType = iconType;
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the array given to the constructor, not a copy, so writes to it change what later
     * readers see.
     */
    public byte[] getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    public String getIconType() {
        return iconType;
    }
}
