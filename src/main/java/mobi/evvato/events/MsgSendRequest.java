/*
 * Bus event wrapping one FMessage, handed in at construction and returned unchanged by getMsg.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;
import mobi.evvato.model.FMessage;

public class MsgSendRequest implements Bus.Event {
    private FMessage msg;

    public MsgSendRequest(FMessage msg) {
        this.msg = msg;
    }

    public FMessage getMsg() {
        return msg;
    }
}
