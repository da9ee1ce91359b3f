package fi.selbenix.maggio.library.ui.view;

import android.view.View;

/**
 * One button under the latest issue: its title, its action and its type (1 = special style,
 * otherwise the normal style).
 */
public class LatestIssueButtonViewModel {
    public final String title;
    public final View.OnClickListener action;
    public final int buttonType;

    public LatestIssueButtonViewModel(String title, View.OnClickListener action, int buttonType) {
        this.title = title;
        this.action = action;
        this.buttonType = buttonType;
    }
}
