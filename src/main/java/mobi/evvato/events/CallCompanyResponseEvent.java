/*
 * Bus event wrapping one FMessage, which getMsg returns as the same reference passed in.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;
import mobi.evvato.model.FMessage;

public class CallCompanyResponseEvent implements Bus.Event {
    private FMessage msg;

    public CallCompanyResponseEvent(FMessage msg) {
        this.msg = msg;
    }

    public FMessage getMsg() {
        return msg;
    }
}
