package fi.selbenix.maggio.library.ui.view;

import android.net.Uri;

import fi.selbenix.maggio.library.ui.IssueViewHolder;

/**
 * Finds the view holder that shows an issue, or null when the issue is not on screen.
 */
public interface IssueViewHolderProvider {
    IssueViewHolder getIssueViewHolder(Uri uri);
}
