/*
 * Loads the rows for one issue GUID with a CursorLoader driven directly, without a LoaderManager,
 * and hands them to a listener as DatabaseIssues. Nothing loads until refresh calls startLoading,
 * and close tears the loader down.
 */
package fi.selbenix.maggio.library.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.ui.DatabaseIssue;

import java.util.ArrayList;

public class SingleIssueLoader implements Loader.OnLoadCompleteListener<Cursor>, IssueLoader
{
    private static final int LOADER_ID = 1;
    private final CursorLoader mCursorLoader;
    private IssueLoader.IssueLoaderListener mListener;

    public SingleIssueLoader(Context context, String issueGUID)
    {
        mCursorLoader = new CursorLoader(context, LibraryContract.RemoteIssues.buildRemoteIssueUri(issueGUID), IssuesQuery.PROJECTION, null, null, null);
        mCursorLoader.registerListener(LOADER_ID, SingleIssueLoader.this);
    }

    @Override
    public void setListener(IssueLoaderListener listener)
    {
        mListener = listener;
    }

    /**
     * No observer is kept, so resume and pause do nothing and new data comes only from refresh.
     */
    @Override
    public void resume()
    {

    }

    @Override
    public void pause()
    {

    }

    @Override
    public void refresh()
    {
        // Results arrive in onLoadComplete through the listener registered in the constructor.
        mCursorLoader.startLoading();
    }

    public void close()
    {
        // A second close finds the loader already reset.
        if (mCursorLoader.isReset()) {
            return;
        }
        mCursorLoader.cancelLoad();
        mCursorLoader.stopLoading();
        mCursorLoader.unregisterListener(SingleIssueLoader.this);
        // After reset, isReset reports true, which the guard above relies on.
        mCursorLoader.reset();
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor)
    {
        if (mListener != null) {
            // Reads every row, starting from before the first row, since the same cursor may be
            // delivered again.
            ArrayList<DatabaseIssue> issues = new ArrayList<DatabaseIssue>(cursor.getCount());
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                // Reading by index is valid because the loader was built with
                // IssuesQuery.PROJECTION.
                DatabaseIssue issue = IssuesQuery.issueFromCursor(cursor);
                issues.add(issue);
            }

            mListener.onIssuesLoaded(this, issues);
        }
    }
}
