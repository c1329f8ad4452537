/*
 * Holds one chat message: its ids, sender, creation time, form class, JSON model and view, plus
 * delivery and encryption flags. A message is built in one of three ways. The JSON constructor
 * reads a server packet and marks it sent. The long constructor takes stored values and parses the
 * view from text. The no-argument constructor makes a blank message whose sender is the current
 * user. getStringMessage turns form class and model into a one-line preview, and sort orders lists
 * by creation time. equals and hashCode use the same twelve fields, comparing model and view by
 * their JSON text.
 */
package mobi.evvato.model;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

import mobi.evvato.App;
import mobi.evvato.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FMessage {
    private String id;
    private String serverId;
    private String linkId;
    /**
     * -1 marks "no time known"; getCreated reports any value of 0 or below as 0.
     */
    private long created = -1;
    private String from;
    private String fromName;
    private String fromPhoto;
    private JSONObject model;
    private JSONObject view;
    private String formClass;
    /**
     * Only the JSON constructor replaces this default, taking the value from the model's "state"
     * key; clone copies it.
     */
    private String state = "active";
    private String chatId;
    private String procId;
    private String pkey;
    private boolean sent = false;
    private boolean encrypted = false;
    private boolean upHole = false;
    /**
     * Starts true; only the long constructor and setDecrypted change it.
     */
    private boolean decrypted = true;

    private String viewType;
    /**
     * Read from the packet key "toOper" by the JSON constructor.
     */
    private boolean toOperators = false;

    public boolean isSent() {
        return sent;
    }

    public boolean isUpHole() {
        return upHole;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public String getPkey() {
        return pkey;
    }

    public void setPkey(String pkey) {
        this.pkey = pkey;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setModel(JSONObject model) {
        this.model = model;
    }

    public void setFormClass(String formClass) {
        this.formClass = formClass;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public String getChatId() {
        return chatId;
    }

    public String getId() {
        return id;
    }

    public String getServerId() {
        return serverId;
    }

    /**
     * Clamps the unset -1 to 0, so sort puts messages without a time before every timed one.
     */
    public long getCreated() {
        return created > 0 ? created : 0;
    }

    public String getProcId() {
        return procId;
    }

    /**
     * Formats the raw field, not the clamped value, as a zero-padded 24-hour time in the device's
     * default zone, e.g. 9:05 in the morning gives "09:05".
     */
    public String getCreatedNormalize() {
        Calendar c = GregorianCalendar.getInstance();
        c.setTimeInMillis(created);
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    public void setProcId(String procId) {
        this.procId = procId;
    }

    public void setView(JSONObject view) {
        this.view = view;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Never returns null; a missing name becomes "".
     */
    public String getFromName() {
        return fromName == null ? "" : fromName;
    }

    public JSONObject getModel() {
        return model;
    }

    public String getFormClass() {
        return formClass;
    }

    public JSONObject getView() {
        return view;
    }

    public String getViewType() {
        return viewType;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    /**
     * clone and createStickerFMessage build on this constructor; clone then overwrites the sender
     * with the source message's value.
     */
    public FMessage() {
        this.from = App.getInstance().getMyUserId();
    }

    /**
     * The view arrives as JSON text: null stays null and unparsable text becomes an empty object.
     * The model is stored as given, and state keeps its "active" default.
     */
    public FMessage(String id, String serverId, long created, String from, String fromName, String fromPhoto, JSONObject model,
                    String chatId, String formClass, String view, String linkId,
                    String procId, String pkey, boolean sent, String viewType, boolean encrypted, boolean decrypted, boolean toOperators, boolean upHole) {
        this.toOperators = toOperators;
        this.decrypted = decrypted;
        this.upHole = upHole;
        this.id = id;
        this.serverId = serverId;
        this.created = created;
        this.from = from;
        this.sent = sent;
        this.fromName = fromName;
        this.model = model;
        this.chatId = chatId;
        this.formClass = formClass;
        this.fromPhoto = fromPhoto;
        try {
            this.view = view == null ? null : new JSONObject(view);
        } catch (JSONException e) {
            this.view = new JSONObject();
        }
        this.linkId = linkId;
        this.procId = procId;
        this.pkey = pkey;
        this.viewType = viewType;
        this.encrypted = encrypted;
    }

    /**
     * optString gives "" for absent keys, so missing ids end up as empty strings, not null.
     * created stays -1 when the packet has no "created".
     */
    public FMessage(JSONObject jo) {
        serverId = jo.optString("packetId");
        sent = true;
        chatId = jo.optString("chatId");
        if (jo.has("uphole"))upHole=jo.optBoolean("uphole");
        formClass = jo.optString("class");
        try {
            view = jo.getJSONObject("view");
        } catch (JSONException e) {
            view = new JSONObject();
        }
        toOperators = jo.optBoolean("toOper", false);
        linkId = jo.optString("linkId");
        procId = jo.optString("procId");
        if (jo.has("created")) created = jo.optLong("created");
        viewType = jo.optString("viewType");
        from = jo.optString("from");
        // A missing or non-object model is replaced by an empty object, so the has() checks below
        // never see null.
        if (jo.optJSONObject("model") != null) {
            model = jo.optJSONObject("model");
        } else {
            model = new JSONObject();
        }
        // state, fromName, fromPhoto and pkey are read from inside the model, not from the
        // packet's top level.
        if (model.has("state")) state = model.optString("state");
        if (model.has("fromName")) fromName = model.optString("fromName");
        if (model.has("fromPhoto")) fromPhoto = model.optString("fromPhoto");
        // Encryption is honoured only for class "text", in any case. It accepts boolean true or
        // the number 1, e.g. {"encrypted":1} fails optBoolean but passes the optInt test.
        if (model.has("encrypted") && "text".equalsIgnoreCase(formClass)) {
            if (model.optBoolean("encrypted")) encrypted = true;
            else encrypted = 1 == model.optInt("encrypted");
        }
        if (model.has("pkey"))
            pkey = model.optString("pkey");

    }

    /**
     * sent, encrypted, decrypted, upHole, toOperators, state, pkey and fromPhoto are left out.
     * model and view are compared by their serialized text.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FMessage fMessage = (FMessage) o;

        if (created != fMessage.created) return false;
        if (chatId != null ? !chatId.equals(fMessage.chatId) : fMessage.chatId != null)
            return false;
        if (formClass != null ? !formClass.equals(fMessage.formClass) : fMessage.formClass != null)
            return false;
        if (from != null ? !from.equals(fMessage.from) : fMessage.from != null) return false;
        if (fromName != null ? !fromName.equals(fMessage.fromName) : fMessage.fromName != null)
            return false;
        if (id != null ? !id.equals(fMessage.id) : fMessage.id != null) return false;
        if (linkId != null ? !linkId.equals(fMessage.linkId) : fMessage.linkId != null)
            return false;
        // A null model matches only another null model; otherwise both texts must be identical.
        if (model != null ? fMessage.model == null || !model.toString().equals(fMessage.model.toString()) : fMessage.model != null) return false;
        if (procId != null ? !procId.equals(fMessage.procId) : fMessage.procId != null)
            return false;
        if (serverId != null ? !serverId.equals(fMessage.serverId) : fMessage.serverId != null)
            return false;
        if (view != null ? fMessage.view == null || !view.toString().equals(fMessage.view.toString()) : fMessage.view != null) return false;
        if (viewType != null ? !viewType.equals(fMessage.viewType) : fMessage.viewType != null)
            return false;

        return true;
    }

    /**
     * Sorts in place, oldest first; a null list is ignored and any exception is tracked instead of
     * thrown. E.g. m1 at 100 and m2 at 200 gives -1, so m1 comes first.
     */
    public static void sort(List<FMessage> messages) {
        if (messages != null) {
            try {
                Collections.sort(messages, new Comparator<FMessage>() {
                    public int compare(FMessage m1, FMessage m2) {
                        return m2.getCreated() > m1.getCreated() ? -1 : m2.getCreated() < m1.getCreated() ? 1 : 0;
                    }
                });
            } catch (Exception t) {
                App.track(t);
            }
        }
    }

    /**
     * Returns 0 for a null, empty or non-numeric id; the "" that the JSON constructor stores for a
     * missing packetId also gives 0.
     */
    public long getLongServerId() {
        if (serverId != null && !serverId.isEmpty())
            try {
                return Long.parseLong(serverId);
            } catch (Exception t) {
                App.track(t);
            }
        return 0;
    }

    /**
     * Folds the long created into an int by XOR-ing its high and low halves, and hashes model and
     * view by their text, matching equals.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (serverId != null ? serverId.hashCode() : 0);
        result = 31 * result + (int) (created ^ (created >>> 32));
        result = 31 * result + (from != null ? from.hashCode() : 0);
        result = 31 * result + (fromName != null ? fromName.hashCode() : 0);
        result = 31 * result + (model != null ? model.toString().hashCode() : 0);
        result = 31 * result + (formClass != null ? formClass.hashCode() : 0);
        result = 31 * result + (chatId != null ? chatId.hashCode() : 0);
        result = 31 * result + (view != null ? view.toString().hashCode() : 0);
        result = 31 * result + (linkId != null ? linkId.hashCode() : 0);
        result = 31 * result + (procId != null ? procId.hashCode() : 0);
        result = 31 * result + (viewType != null ? viewType.hashCode() : 0);
        return result;
    }

    /**
     * Encrypted messages show a fixed resource string instead of their content.
     */
    public String getStringMessageLabel() {
        return isEncrypted() ? App.getInstance().getString(R.string.data_transaction_encrypted) : getStringMessage();
    }

    /**
     * Order matters: text-prefixed classes and headers come first, then media types, then a
     * "title" from the model, then a generic label. formClass must not be null, since startsWith
     * is called on it. Returns "" when nothing matches.
     */
    public String getStringMessage() {
        String rez = "";

        if (formClass.startsWith("text") || isHeader()) {
            if (model != null && model.has("text"))
                rez = model.optString("text");
        } else if ("image".equalsIgnoreCase(formClass)) {
            rez = App.getInstance().getResources().getString(R.string.image_data);

        } else if ("audio".equalsIgnoreCase(formClass)) {
            rez = App.getInstance().getResources().getString(R.string.audio_data);

        } else if ("video".equalsIgnoreCase(formClass)) {
            rez = App.getInstance().getResources().getString(R.string.video_data);

        } else if ("file".equalsIgnoreCase(formClass)) {
            rez = App.getInstance().getResources().getString(R.string.file_data);
        } else if ("sticker".equalsIgnoreCase(formClass)) {
            // The "_vibro" sticker id gets its own label; every other sticker shares one.
            if ("_vibro".equalsIgnoreCase(model.optString("id")))
                rez = App.getInstance().getResources().getString(R.string.vibro_data);
            else
                rez = App.getInstance().getResources().getString(R.string.sticker_data);
        } else if ("kickass.alert.sender".equalsIgnoreCase(formClass)) {
            rez = "Yo!";
        } else if ("location".equalsIgnoreCase(formClass)) {
            rez = App.getInstance().getResources().getString(R.string.location_data);
        } else if (model != null && model.has("title")) {
            rez = model.optString("title");

        } else if (view != null && view.toString().length() > 4) {
            rez = App.getInstance().getResources().getString(R.string.rich_data);
        }
        return rez;
    }

    @Override
    public String toString() {
        return "FMessage{" +
                "id='" + id + '\'' +
                ", serverId='" + serverId + '\'' +
                ", linkId='" + linkId + '\'' +
                ", created=" + created +
                ", from='" + from + '\'' +
                ", fromName='" + fromName + '\'' +
                ", model=" + model +
                ", formClass='" + formClass + '\'' +
                ", chatId='" + chatId + '\'' +
                ", view='" + view + '\'' +
                ", procId='" + procId + '\'' +
                ", viewType='" + viewType + '\'' +
                ", isChatHeader='" + isHeader() + '\'' +
                ", header text='" + (this instanceof ChatHeader ? ((ChatHeader) this).getHeader() : "null") + '\'' +
                ", encrypted='" + encrypted + '\'' +
                '}';
    }

    /**
     * Builds a fresh message rather than calling super.clone. model and view are deep-copied by
     * reparsing their text. If the model fails to reparse, the copy's model stays null.
     */
    @Override
    public FMessage clone() throws CloneNotSupportedException {
        FMessage msg = new FMessage();
        msg.id = id;
        msg.serverId = serverId;
        msg.created = created;
        msg.from = from;
        msg.fromName = fromName;
        try {
            msg.model = model == null ? null : new JSONObject(model.toString());
        } catch (JSONException e) {
            App.track(e);
        }
        msg.chatId = chatId;
        msg.formClass = formClass;
        try {
            msg.view = view == null ? null : new JSONObject(view.toString());
        } catch (JSONException e) {
            msg.view = new JSONObject();
        }
        msg.linkId = linkId;
        msg.procId = procId;
        msg.encrypted = encrypted;
        msg.viewType = viewType;
        msg.fromPhoto = fromPhoto;
        msg.state = state;
        msg.pkey = pkey;
        msg.sent = sent;
        msg.upHole = upHole;
        msg.decrypted = decrypted;
        msg.toOperators = toOperators;
        return msg;
    }

    /**
     * id and created both come from the current millisecond, so two stickers made in the same
     * millisecond share an id. The model is just {"id": id}.
     */
    public static FMessage createStickerFMessage(String id, String chatId) {
        FMessage sForm = new FMessage();
        sForm.setId(String.valueOf(System.currentTimeMillis()));
        sForm.setCreated(System.currentTimeMillis());
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
        } catch (Exception t) {
            App.track(t);
        }
        sForm.setModel(obj);
        sForm.setFormClass("sticker");
        sForm.setChatId(chatId);
        return sForm;
    }

    public String getState() {
        return state;
    }

    public String getFromPhoto() {
        return fromPhoto;
    }

    /**
     * A message counts as a header if it is a ChatHeader or its model carries "users" or
     * "actionUser".
     */
    public boolean isHeader() {
        return this instanceof ChatHeader || (model != null && (model.has("users") || model.has("actionUser")));
    }

    public void setDecrypted(boolean decrypted) {
        this.decrypted = decrypted;
    }

    public boolean isDecrypted() {
        return decrypted;
    }

    public boolean isKeyChat() {
        return "keyChat".equalsIgnoreCase(formClass) && model != null;
    }

    /**
     * Chat ids starting with "user+" are treated as one-to-one; a null id counts as not group.
     */
    public boolean isFromGroupChat() {
        return chatId != null && !chatId.startsWith("user+");
    }

    /**
     * Does nothing when there is no model.
     */
    public void setStringMessage(String message) {
        if (model != null) {
            try {
                model.put("text", message);
            } catch (JSONException e) {
                App.track(e);
            }
        }
    }

    public boolean isToOperators() {
        return toOperators;
    }

    public void setToOperators(boolean toOperators) {
        this.toOperators = toOperators;
    }

    /**
     * True when there is no model or its "text" is missing or empty, so a media message whose
     * model has no "text" also reports true.
     */
    public boolean isDeleted() {
        return model == null || model.optString("text").isEmpty();
    }
}
