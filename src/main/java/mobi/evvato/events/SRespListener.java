package mobi.evvato.events;

import org.json.JSONObject;

/** The answer to a {@link SyncEvent}: the server's JSON reply, or an error. */
public interface SRespListener {
    void onResponse(JSONObject resp);

    void onError(String error);
}
