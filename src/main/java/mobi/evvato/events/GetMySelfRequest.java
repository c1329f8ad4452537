/*
 * Bus event without fields; sending one is the entire request.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class GetMySelfRequest implements Bus.Event {
}
