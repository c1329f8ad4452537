/*
 * Bus event with no fields; only its type is carried.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class DialogsUpdateEvent implements Bus.Event {
}
