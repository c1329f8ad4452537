/*
 * Bus event reporting a success flag together with an FMessage. The constructor takes them in that
 * order, and each has its own getter.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;
import mobi.evvato.model.FMessage;

public class MsgEditResponse implements Bus.Event {
    private boolean isSuccess;
    private FMessage message;

    public MsgEditResponse(boolean isSuccess, FMessage message) {
        this.isSuccess = isSuccess;
        this.message = message;
    }

    public FMessage getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return isSuccess;
    }
}
