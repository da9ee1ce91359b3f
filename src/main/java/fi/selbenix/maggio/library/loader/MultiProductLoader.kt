/*
 * Loads the issues for a set of product tags through a LoaderManager and hands them to one
 * listener as DatabaseIssue lists. Construction starts the loader at once. Between resume and
 * pause, a content observer on the products URI restarts the loader on each change, but only while
 * the fragment is added. refresh restarts the loader on demand, and each finished cursor is turned
 * into issues only when a listener has been set.
 */
package fi.selbenix.maggio.library.loader

import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader

import fi.selbenix.maggio.library.provider.LibraryContract
import fi.selbenix.maggio.library.ui.DatabaseIssue

internal class MultiProductLoader(private val context: Context,
                                  private val fragment: Fragment,
                                  private val loaderManager: LoaderManager,
                                  private val products: Array<String>,
                                  private val loaderId: Int) : LoaderManager.LoaderCallbacks<Cursor>, IssueLoader {

    private var listener: IssueLoader.IssueLoaderListener? = null

    /**
     * Handler() takes the looper of the thread that builds this object, so onChange runs on that
     * thread.
     */
    private val contentObserver: ContentObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            // Once the fragment is detached, changes are ignored rather than restarting a loader
            // for a fragment that is gone.
            if (fragment.isAdded) {
                loaderManager.restartLoader(loaderId, Bundle.EMPTY, this@MultiProductLoader)
            }
        }
    }

    init {
        loaderManager.initLoader(loaderId, Bundle.EMPTY, this)
    }

    override fun resume() {
        // Passing true also reports changes to URIs below PRODUCTS_URI.
        context.contentResolver.registerContentObserver(LibraryContract.RemoteIssues.PRODUCTS_URI, true, contentObserver)
    }

    override fun pause() {
        context.contentResolver.unregisterContentObserver(contentObserver)
    }

    override fun refresh() {
        loaderManager.restartLoader(loaderId, Bundle.EMPTY, this)
    }

    override fun setListener(listener: IssueLoader.IssueLoaderListener) {
        this.listener = listener
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val uri = LibraryContract.RemoteIssues.buildByProductsTagUri(products)
        // No selection is given, so the products URI alone picks the rows; newest published_at
        // comes first.
        return CursorLoader(fragment.requireActivity(), uri, IssuesQuery.PROJECTION, null, null, "published_at DESC")
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        // With no listener the cursor goes unread and the result is dropped. A listener set later
        // gets nothing until the next load.
        if (listener != null) {
            val issues = java.util.ArrayList<DatabaseIssue>(cursor.count)
            // Rewinding to before the first row makes the loop read every row, even if the cursor
            // was moved earlier.
            cursor.moveToPosition(-1)

            while (cursor.moveToNext()) {
                val issue = IssuesQuery.issueFromCursor(cursor)
                issues.add(issue)
            }

            listener?.onIssuesLoaded(this, issues)
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {}
}
