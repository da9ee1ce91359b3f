package fi.selbenix.maggio.library.ui;

import android.view.View;

/**
 * Implemented by the activity that hosts the issue and bookmark pages; the pages report taps on
 * issues and bookmarks through it.
 */
public interface IssueCallbacks {
    void onIssueSelected(DatabaseIssue issue, View view);

    void onBookmarkSelected(String uuid, int page);
}
