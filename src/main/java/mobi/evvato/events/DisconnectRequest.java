/*
 * Bus event carrying one boolean, stopService, given at construction and read through
 * isStopService.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class DisconnectRequest implements Bus.Event {
    private boolean stopService;

    public DisconnectRequest(boolean stopService) {
        this.stopService = stopService;
    }

    public boolean isStopService() {
        return stopService;
    }
}
