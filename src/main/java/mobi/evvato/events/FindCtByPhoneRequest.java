/*
 * Bus event carrying one phone string, set at construction and read through getPhone.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class FindCtByPhoneRequest implements Bus.Event {
    private String phone;

    public FindCtByPhoneRequest(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }
}
