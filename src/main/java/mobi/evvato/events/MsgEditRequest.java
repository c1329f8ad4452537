/*
 * Bus event wrapping one FMessage, the constructor's newMsg argument, which getMsg returns.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;
import mobi.evvato.model.FMessage;

public class MsgEditRequest implements Bus.Event {
    private FMessage msg;

    public MsgEditRequest(FMessage newMsg) {
        this.msg = newMsg;
    }

    public FMessage getMsg() {
        return msg;
    }
}
