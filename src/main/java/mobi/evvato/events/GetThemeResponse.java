/*
 * Bus event wrapping a list of OperatorTheme objects, which getThemes returns by reference.
 */
package mobi.evvato.events;

import java.util.List;

import mobi.evvato.Bus;
import mobi.evvato.model.OperatorTheme;

public class GetThemeResponse implements Bus.Event {
    private List<OperatorTheme> themes;
    public GetThemeResponse(List<OperatorTheme> themes) {
        this.themes = themes;
    }

    public List<OperatorTheme> getThemes() {
        return themes;
    }
}
