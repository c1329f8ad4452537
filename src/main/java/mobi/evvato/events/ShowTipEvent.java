/*
 * Bus.Event with no state; only its class tells receivers what happened.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class ShowTipEvent implements Bus.Event {
}
