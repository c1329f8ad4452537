/*
 * Bus event pairing a company id with an online flag, both given to the constructor and read
 * through getters.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class CompanyStatusSetRequest implements Bus.Event {
    private String compId;
    private boolean online;

    public CompanyStatusSetRequest(String compId, boolean online) {
        this.compId = compId;
        this.online = online;
    }

    public String getCompId() {
        return compId;
    }

    public boolean isOnline() {
        return online;
    }
}
