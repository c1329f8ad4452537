/*
 * Bus event carrying one user id; its field is package-private, not private.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class GetUserInfoRequest  implements Bus.Event{
    String userId;

    public GetUserInfoRequest(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
