package mobi.evvato.events;

import mobi.evvato.Bus;

public class CompanyStatusSetRequest implements Bus.Event {
    private String compId;
    private boolean online;

    public String getCompId() {
        return compId;
    }

    public boolean isOnline() {
        return online;
    }
}
