/*
 * Bus event without fields; its type alone is the message.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class RemoveContactEvent implements Bus.Event {
}
