package mobi.evvato.events;

import mobi.evvato.Bus;

/** A request whose answer goes back through its own listener rather than through the Bus. */
public abstract class SyncEvent implements Bus.Event {
    private SRespListener listener;

    public SyncEvent(SRespListener listener) {
        this.listener = listener;
    }

    public SRespListener getListener() {
        return listener;
    }
}
