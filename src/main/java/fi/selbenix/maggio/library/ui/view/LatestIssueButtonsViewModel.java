package fi.selbenix.maggio.library.ui.view;

import java.util.List;

/**
 * What the latest issue view shows under the cover: the no-access text (or null) and the buttons.
 */
public class LatestIssueButtonsViewModel {
    public final String noAccessToIssueString;
    public final List<LatestIssueButtonViewModel> buttons;

    public LatestIssueButtonsViewModel(String noAccessToIssueString, List<LatestIssueButtonViewModel> buttons) {
        this.noAccessToIssueString = noAccessToIssueString;
        this.buttons = buttons;
    }
}
