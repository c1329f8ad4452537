package mobi.evvato.events;

import mobi.evvato.Bus;

/**
 * Holds nothing; subscribers act simply on receiving it.
 */
public class WakeUpEvent implements Bus.Event {
}
