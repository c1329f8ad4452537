/*
 * Bus event without fields; publishing an instance is the whole message.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class ClearHistoryRequest implements Bus.Event {
}
