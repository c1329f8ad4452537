package mobi.evvato.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

import mobi.evvato.App;

/** One contact item of a user: its type ("phone", "email", ...) and value. */
public class Contact implements Serializable {
    private String type;
    private String value;

    public Contact() {
    }

    public Contact(JSONObject jo) {
        if (jo != null) {
            type = jo.optString("type");
            value = jo.optString("value");
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("type", type);
            jo.put("value", value);
        } catch (JSONException e) {
            App.track(e);
        }
        return jo;
    }

    @Override
    public String toString() {
        return "Contact{type='" + type + "', value='" + value + "'}";
    }
}
