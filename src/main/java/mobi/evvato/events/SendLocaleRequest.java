/*
 * Bus.Event carrying one locale string, fixed at construction and exposed through a getter.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class SendLocaleRequest implements Bus.Event {
    private String locale;

    public SendLocaleRequest(String locale) {
        this.locale = locale;
    }

    public String getLocale() {
        return locale;
    }
}
