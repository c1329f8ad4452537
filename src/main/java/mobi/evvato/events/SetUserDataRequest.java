/*
 * Bus.Event with no fields; only its type carries meaning to whoever receives it.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class SetUserDataRequest implements Bus.Event {
}
