/*
 * Bus.Event wrapping one qr string, fixed when constructed.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class SendQRRequest implements Bus.Event {
    private String qr;

    public SendQRRequest(String qr) {
        this.qr = qr;
    }

    public String getQr() {
        return qr;
    }
}
