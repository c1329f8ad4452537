/*
 * Bus event holding three strings: an action, a value and a process id. The constructor sets them
 * together, and matching getters read them back.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class AuthStepRequest implements Bus.Event {
    private String action, value, procId;

    public AuthStepRequest(String action, String value, String procId) {
        this.action = action;
        this.value = value;
        this.procId = procId;
    }

    public String getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    public String getProcId() {
        return procId;
    }
}
