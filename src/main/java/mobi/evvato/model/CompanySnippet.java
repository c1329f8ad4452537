/*
 * Holds one snippet parsed from JSON, reading its five string fields with optString so missing
 * keys become empty strings; only locale and text are exposed.
 */
package mobi.evvato.model;

import org.json.JSONObject;

public class CompanySnippet {
    String id;
    String roleId;
    String locale;
    String title;
    String text;

    public CompanySnippet(JSONObject jsonObject) {
        id = jsonObject.optString("id");
        roleId = jsonObject.optString("roleId");
        locale = jsonObject.optString("locale");
        title = jsonObject.optString("title");
        text = jsonObject.optString("text");
    }

    public CompanySnippet() {

    }

    public String getLocale() {

        return locale;
    }

    public String getText() {
        return text;
    }
}
