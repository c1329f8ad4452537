/*
 * Bus event carrying three values fixed at construction: an oldMsgId string, an FMessage and a
 * fromHistory flag. The constructor takes them in that order, and each has its own getter.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;
import mobi.evvato.model.FMessage;

public class MsgUpdatedEvent implements Bus.Event {
    private String oldMsgId;
    private FMessage msg;
    private boolean fromHistory;

    public MsgUpdatedEvent(String oldMsgId, FMessage msg, boolean fromHistory) {
        this.oldMsgId = oldMsgId;
        this.msg = msg;
        this.fromHistory = fromHistory;
    }

    public boolean isFromHistory() {
        return fromHistory;
    }

    public String getOldMsgId() {
        return oldMsgId;
    }

    public FMessage getMsg() {
        return msg;
    }

}
