/*
 * Field-less Bus.Event; its class is the only information it carries.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class SyncDialogsRequest implements Bus.Event {
}
