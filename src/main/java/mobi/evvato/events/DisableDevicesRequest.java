/*
 * Bus event with no fields; its type alone is the request.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class DisableDevicesRequest implements Bus.Event {

}
