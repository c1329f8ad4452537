/*
 * Bus event carrying an ArrayList of ChatUser entries.
 */
package mobi.evvato.events;

import java.util.ArrayList;

import mobi.evvato.Bus;
import mobi.evvato.model.ChatUser;

public class GlobalSearchResponseEvent implements Bus.Event {
    private ArrayList<ChatUser> serverResponseList = new ArrayList<>();


    /**
     * Replaces the field's initial empty list, so passing null makes getServerResponseList return
     * null.
     */
    public GlobalSearchResponseEvent(ArrayList<ChatUser> serverResponseList) {
        this.serverResponseList = serverResponseList;
    }

    public ArrayList<ChatUser> getServerResponseList() {
        return serverResponseList;
    }
}
