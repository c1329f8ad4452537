/*
 * Bus event carrying one company id, set at construction and read through getCompanyId.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class GetThemeRequest implements Bus.Event {
    private String companyId;

    public GetThemeRequest(String companyId) {
        this.companyId = companyId;
    }

    public String getCompanyId() {
        return companyId;
    }
}
