/*
 * Bus event with no fields; only its type is meaningful.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class RefreshPagerAdapterEvent implements Bus.Event{
}
