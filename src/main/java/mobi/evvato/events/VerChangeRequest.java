package mobi.evvato.events;

import mobi.evvato.Bus;

/**
 * Event with no fields, signalled by its type alone.
 */
public class VerChangeRequest implements Bus.Event {
}
