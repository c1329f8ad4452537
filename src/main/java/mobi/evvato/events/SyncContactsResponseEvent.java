/*
 * Bus.Event without fields; receivers act on its type alone.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class SyncContactsResponseEvent implements Bus.Event {
}
