/*
 * Bus event with no fields and an empty no-argument constructor.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class ClearDataEvent implements Bus.Event {

    public ClearDataEvent() {
    }
}
