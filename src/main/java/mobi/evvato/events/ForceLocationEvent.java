package mobi.evvato.events;

import mobi.evvato.Bus;

/**
 * No payload; the type itself is the request.
 */
public class ForceLocationEvent implements Bus.Event {
}
