/*
 * Bus event carrying a single type string, set by its constructor.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class ErrorEvent implements Bus.Event {
    private String type;

    public ErrorEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
