/*
 * Bus event wrapping a single FMessage, which is passed to the constructor and returned by getFm.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;
import mobi.evvato.model.FMessage;

public class FormReceiveEvent implements Bus.Event {

    private String addUserName;
    private FMessage fm;

    public FormReceiveEvent(FMessage fm) {
        this.fm = fm;
    }

    public FMessage getFm() {
        return fm;
    }

    public String getAddUserName() {
        return addUserName;
    }
}
