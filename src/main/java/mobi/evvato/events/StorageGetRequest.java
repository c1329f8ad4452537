/*
 * Empty Bus.Event; the type itself is the whole message.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class StorageGetRequest implements Bus.Event {

}
