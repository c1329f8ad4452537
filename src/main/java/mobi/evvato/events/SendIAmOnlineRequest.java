/*
 * Bus.Event carrying a single online key string, set once in the constructor and only read
 * afterwards.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class SendIAmOnlineRequest implements Bus.Event {
    private String onlineKey;

    public SendIAmOnlineRequest(String onlineKey) {
        this.onlineKey = onlineKey;
    }

    public String getOnlineKey() {
        return onlineKey;
    }
}
