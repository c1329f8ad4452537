/*
 * Immutable holder of a JSON model, a class name, a chat id and, optionally, a proc id and an
 * original FMessage, passed as a Bus.Event. The three constructors fill growing subsets of these
 * fields. Any field a constructor does not take stays null, so callers of getProcId and
 * getOriginal must allow for null.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;
import mobi.evvato.model.FMessage;

import org.json.JSONObject;

public class SendFormRequest implements Bus.Event {
    private JSONObject model;
    private String className;
    private String chatId;
    private String procId;
    private FMessage original;

    /**
     * procId and original stay null with this constructor.
     */
    public SendFormRequest(JSONObject model, String className, String chatId) {
        this.model = model;
        this.className = className;
        this.chatId = chatId;
    }

    /**
     * original stays null with this constructor.
     */
    public SendFormRequest(JSONObject model, String className, String chatId, String procId) {
        this.model = model;
        this.className = className;
        this.chatId = chatId;
        this.procId = procId;
    }

    public SendFormRequest(FMessage original,JSONObject model, String className, String chatId, String procId) {
        this.original = original;
        this.model = model;
        this.className = className;
        this.chatId = chatId;
        this.procId = procId;
    }

    public FMessage getOriginal() {
        return original;
    }

    public String getProcId() {
        return procId;
    }

    /**
     * Returns the very JSONObject passed in, so edits made through it are seen by every holder of
     * this event.
     */
    public JSONObject getModel() {
        return model;
    }

    public String getClassName() {
        return className;
    }

    public String getChatId() {
        return chatId;
    }
}
