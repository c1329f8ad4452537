/*
 * Field-less Bus.Event whose type alone is the signal.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class ShowPreloaderEvent implements Bus.Event {
}
