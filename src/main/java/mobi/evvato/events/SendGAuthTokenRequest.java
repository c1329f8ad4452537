/*
 * Bus.Event carrying one token string, which is set in the constructor and never changed.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class SendGAuthTokenRequest implements Bus.Event {
    private String token;

    public SendGAuthTokenRequest(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
