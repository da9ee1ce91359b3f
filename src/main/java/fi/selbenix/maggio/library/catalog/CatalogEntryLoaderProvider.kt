/*
 * Keeps an in-memory map of remote issues keyed by guid, filled by a cursor loader that the
 * constructor starts. Each finished load rebuilds the map. Between resume and pause, any change
 * under the products URI restarts the loader, and refresh does the same on demand. Lookups answer
 * from whichever map was loaded last.
 */
package fi.selbenix.maggio.library.catalog

import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader

import fi.selbenix.maggio.library.loader.IssuesQuery
import fi.selbenix.maggio.library.provider.LibraryContract
import fi.selbenix.maggio.library.ui.DatabaseIssue

import java.util.HashMap
import java.util.LinkedHashMap

class CatalogEntryLoaderProvider internal constructor(private val context: Context,
                                                      private val loaderManager: LoaderManager) : LoaderManager.LoaderCallbacks<Cursor>, CatalogEntryProvider {
    /**
     * Replaced whole on each load rather than edited, so a lookup sees either the previous map or
     * the new one.
     */
    private var issues: Map<String, DatabaseIssue> = HashMap()

    /**
     * Handler() binds to the looper of the constructing thread, so onChange runs there.
     */
    private val contentObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            loaderManager.restartLoader(LOADER_ID, Bundle.EMPTY, this@CatalogEntryLoaderProvider)
        }
    }

    init {
        loaderManager.initLoader(LOADER_ID, Bundle.EMPTY, this)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val uri: Uri = LibraryContract.RemoteIssues.CONTENT_URI
        return CursorLoader(context, uri, IssuesQuery.PROJECTION, null, null, SORT_ORDER)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        val newIssues: MutableMap<String, DatabaseIssue> = LinkedHashMap()
        // Rewinds first, so every row is read even if the cursor was moved before.
        cursor.moveToPosition(-1)
        while (cursor.moveToNext()) {
            val issue: DatabaseIssue = IssuesQuery.issueFromCursor(cursor)
            val guid = issue.guid
            // A repeated guid keeps its first position in the order but takes the later row's
            // value.
            newIssues[guid] = issue
        }
        this.issues = newIssues
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {}

    fun resume() {
        context.contentResolver.registerContentObserver(
                LibraryContract.RemoteIssues.PRODUCTS_URI, true, contentObserver)
    }

    fun pause() {
        context.contentResolver.unregisterContentObserver(contentObserver)
    }

    fun refresh() {
        loaderManager.restartLoader(LOADER_ID, Bundle.EMPTY, this)
    }

    override fun getCatalogEntryWithUuid(uuid: String, callback: (CatalogEntry?) -> (Unit)) {
        // Answers at once from the last loaded map; an unknown uuid, or a lookup before any load
        // has finished, passes null.
        callback(issues[uuid])
    }

    companion object {

        private const val LOADER_ID = 1001
        private const val SORT_ORDER = "published_at DESC"
    }


}
