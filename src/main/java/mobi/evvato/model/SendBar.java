package mobi.evvato.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mobi.evvato.App;
import mobi.evvato.R;

/**
 * A chat's send bar as JSON: {"input", "onlyForOperators", "buttons": [{"id", "title", "actions": [{"oper", "params"}]}]}.
 * The user's bar as the server sent it, or the default one (text input; photo, video, file, location, sticker, alert, vibro).
 */
public class SendBar {
    private static final String[] DEFAULT_IDS = {"photo", "video", "file", "location", "sticker", "alert", "vibro"};
    private static final int[] DEFAULT_TITLES = {R.string.bar_photo, R.string.bar_video, R.string.bar_file, R.string.bar_location,
            R.string.bar_sticker, R.string.bar_alert, R.string.bar_vibro};

    public static JSONObject toJson(ChatUser cu) {
        String bar = cu != null ? cu.getBar() : "";
        if (bar.trim().length() > 2) {
            try {
                return new JSONObject(bar);
            } catch (JSONException e) {
                App.track(e);
            }
        }
        return getDefault();
    }

    private static JSONObject getDefault() {
        JSONObject jo = new JSONObject();
        try {
            JSONArray buttons = new JSONArray();
            for (int i = 0; i < DEFAULT_IDS.length; i++) {
                JSONObject action = new JSONObject();
                action.put("oper", DEFAULT_IDS[i]);
                action.put("params", new JSONObject());
                JSONObject button = new JSONObject();
                button.put("id", DEFAULT_IDS[i]);
                button.put("title", App.getInstance().getString(DEFAULT_TITLES[i]));
                button.put("actions", new JSONArray().put(action));
                buttons.put(button);
            }
            jo.put("input", true);
            jo.put("onlyForOperators", false);
            jo.put("buttons", buttons);
        } catch (JSONException e) {
            App.track(e);
        }
        return jo;
    }
}
