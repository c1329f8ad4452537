/*
 * Bus event with no fields; its type alone carries the meaning.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class NeedUpdateEvent implements Bus.Event{
}
