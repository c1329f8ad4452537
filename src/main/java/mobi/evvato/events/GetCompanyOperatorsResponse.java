/*
 * Bus event carrying a list of ChatUser entries. getOperatorsList returns the constructor's list
 * reference, so every holder shares that one list.
 */
package mobi.evvato.events;

import java.util.List;

import mobi.evvato.Bus;
import mobi.evvato.model.ChatUser;

public class GetCompanyOperatorsResponse implements Bus.Event {
    private List<ChatUser> operatorsList;

    public GetCompanyOperatorsResponse(List<ChatUser> operatorsList) {
        this.operatorsList = operatorsList;
    }

    public List<ChatUser> getOperatorsList() {
        return operatorsList;
    }
}
