package mobi.evvato.events;

import java.util.ArrayList;

import mobi.evvato.Bus;

/** Asks the server to add users to a chat (a new group when the chat is p2p); answered by Add2ChatResponseEvent. */
public class Add2ChatRequest implements Bus.Event {
    private String chatId;
    private ArrayList<String> ids;

    public Add2ChatRequest(String chatId, ArrayList<String> ids) {
        this.chatId = chatId;
        this.ids = ids;
    }

    public String getChatId() {
        return chatId;
    }

    public ArrayList<String> getIds() {
        return ids;
    }
}
