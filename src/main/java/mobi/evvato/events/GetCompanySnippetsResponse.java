/*
 * Bus event wrapping a list of CompanySnippet objects, which getSnippets returns by reference
 * without copying.
 */
package mobi.evvato.events;

import java.util.List;

import mobi.evvato.Bus;
import mobi.evvato.model.CompanySnippet;

public class GetCompanySnippetsResponse implements Bus.Event{

    private List<CompanySnippet> snippets;

    public GetCompanySnippetsResponse(List<CompanySnippet> snippets) {
        this.snippets = snippets;
    }

    public List<CompanySnippet> getSnippets() {
        return snippets;
    }
}
