package mobi.evvato.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mobi.evvato.App;
import mobi.evvato.R;

/**
 * A chat's send bar as JSON: {"input", "onlyForOperators", "buttons": [{"id", "title", "actions": [{"oper", "params"}]}]}.
 * The user's bar as the server sent it, or the default one (text input; photo, video, file, location, sticker, alert, vibro;
 * in a group chat also the encryption switch).
 */
public class SendBar {
    private static final String[] DEFAULT_IDS = {"photo", "video", "file", "location", "sticker", "alert", "vibro"};
    private static final int[] DEFAULT_TITLES = {R.string.bar_photo, R.string.bar_video, R.string.bar_file, R.string.bar_location,
            R.string.bar_sticker, R.string.bar_alert, R.string.bar_vibro};

    public static JSONObject toJson(ChatUser cu) {
        return toJson(cu, false);
    }

    public static JSONObject toJson(ChatUser cu, boolean group) {
        String bar = cu != null ? cu.getBar() : "";
        if (bar.trim().length() > 2) {
            try {
                return new JSONObject(bar);
            } catch (JSONException e) {
                App.track(e);
            }
        }
        return getDefault(group);
    }

    private static JSONObject getDefault(boolean group) {
        JSONObject jo = new JSONObject();
        try {
            JSONArray buttons = new JSONArray();
            for (int i = 0; i < DEFAULT_IDS.length; i++)
                buttons.put(button(DEFAULT_IDS[i], DEFAULT_TITLES[i]));
            if (group)
                buttons.put(button("encrypt", R.string.bar_encrypt));
            jo.put("input", true);
            jo.put("onlyForOperators", false);
            jo.put("buttons", buttons);
        } catch (JSONException e) {
            App.track(e);
        }
        return jo;
    }

    private static JSONObject button(String id, int title) throws JSONException {
        JSONObject action = new JSONObject();
        action.put("oper", id);
        action.put("params", new JSONObject());
        JSONObject button = new JSONObject();
        button.put("id", id);
        button.put("title", App.getInstance().getString(title));
        button.put("actions", new JSONArray().put(action));
        return button;
    }
}
