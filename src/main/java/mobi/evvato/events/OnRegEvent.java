/*
 * Bus event without fields; publishing one is the whole signal.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class OnRegEvent implements Bus.Event {}
