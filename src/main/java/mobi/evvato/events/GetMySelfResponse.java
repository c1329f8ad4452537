/*
 * Bus event holding name, photo and description strings, a list of Contact objects and an auth
 * flag, all set by its single constructor. The three strings are readable through getters.
 */
package mobi.evvato.events;

import java.util.List;

import mobi.evvato.Bus;
import mobi.evvato.model.Contact;

public class GetMySelfResponse  implements Bus.Event{

    private String name, photo, description;
    private List<Contact> contacts;
    private boolean auth;

    public GetMySelfResponse(String name, String photo, String description, List<Contact> contacts, boolean auth) {
        this.name = name;
        this.photo = photo;
        this.description = description;
        this.contacts = contacts;
        this.auth = auth;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public String getDescription() {
        return description;
    }
}
