/*
 * Bus event carrying one request string, passed to the constructor and returned by
 * getRequestString.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class GlobalSearchRequestEvent implements Bus.Event {
    private  String requestString;

    public GlobalSearchRequestEvent(String requestString) {
        this.requestString = requestString;
    }

    public String getRequestString() {
        return requestString;
    }
}
