/*
 * Bus event wrapping a JSONObject in a final field, so the reference never changes after
 * construction.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

import org.json.JSONObject;

public class GetOperatorCompanyInfo implements Bus.Event {
private final JSONObject model;

    public GetOperatorCompanyInfo(JSONObject model) {
        this.model = model;
    }

    public JSONObject getModel() {
        return model;
    }
}
