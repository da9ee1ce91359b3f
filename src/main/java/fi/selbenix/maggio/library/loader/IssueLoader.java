package fi.selbenix.maggio.library.loader;

import fi.selbenix.maggio.library.ui.DatabaseIssue;

import java.util.List;

/**
 * Loads issues from the library database and hands them to its listener.
 */
public interface IssueLoader {
    void resume();

    void pause();

    void refresh();

    void setListener(IssueLoaderListener listener);

    interface IssueLoaderListener {
        void onIssuesLoaded(IssueLoader loader, List<DatabaseIssue> issues);
    }
}
