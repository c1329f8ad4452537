/*
 * Bus event for one chat id with three boolean options: favorite, block and mute. The constructor
 * takes them in that order, so swapping arguments silently swaps the settings.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class ChatSetOptionsRequest implements Bus.Event {
    private String chatId;
    private boolean favorite, block, mute;

    public ChatSetOptionsRequest(String chatId, boolean favorite, boolean block, boolean mute) {
        this.chatId = chatId;
        this.favorite = favorite;
        this.block = block;
        this.mute = mute;
    }

    public String getChatId() {
        return chatId;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isMute() {
        return mute;
    }
}
