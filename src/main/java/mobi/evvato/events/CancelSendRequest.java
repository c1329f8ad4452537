/*
 * Bus event with no fields; its type alone is the signal.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class CancelSendRequest implements Bus.Event {

}
