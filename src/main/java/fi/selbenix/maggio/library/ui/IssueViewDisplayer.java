package fi.selbenix.maggio.library.ui;

/**
 * A page that can scroll its issue grid so that the issue with the given guid shows.
 */
public interface IssueViewDisplayer {
    void scrollToDisplayIssue(String guid);
}
