/*
 * Bus event wrapping a single Dialog object, which getDialog returns unchanged.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;
import mobi.evvato.model.Dialog;

public class ChatInfoResponseEvent implements Bus.Event {
    private Dialog dlg;

    public ChatInfoResponseEvent(Dialog dlg) {
        this.dlg = dlg;
    }

    public Dialog getDialog() {
        return dlg;
    }
}
