/*
 * Bus.Event wrapping one FMessage, stored in the constructor and returned as the same object by
 * getMsg.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;
import mobi.evvato.model.FMessage;

public class ShareLocationRequest implements Bus.Event {
    private FMessage msg;

    public ShareLocationRequest(FMessage msg) {
        this.msg = msg;
    }

    public FMessage getMsg() {
        return msg;
    }
}
