/*
 * Bus event carrying one company id, set at construction and read through getCompanyId.
 */
package mobi.evvato.events;

import mobi.evvato.Bus;

public class GetCompanySnippetsRequest implements Bus.Event {
    private String companyId;

    public GetCompanySnippetsRequest(String companyId) {
        this.companyId = companyId;
    }

    public String getCompanyId() {
        return companyId;
    }
}
