/*
 * Bus.Event pairing an id string with an FMessage, both set once in the constructor; getFm returns
 * the very object passed in.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;
import mobi.evvato.model.FMessage;

public class SendStickerRequest implements Bus.Event {
    private String id;
    private FMessage fm;

    public SendStickerRequest(String id, FMessage fm) {
        this.id = id;
        this.fm = fm;
    }

    public String getId() {
        return id;
    }

    public FMessage getFm() {
        return fm;
    }
}
