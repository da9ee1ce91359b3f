/*
 * Loads issues that are on the device from the remote issues content URI through a CursorLoader,
 * newest first, and turns each row into a DatabaseIssue handed to a listener. The constructor
 * builds the column index holder and then initializes the loader. resume registers a content
 * observer and restarts the loader, and pause unregisters it, so the two calls must be paired.
 * While registered, any change under the URI restarts the loader, but only if the fragment is
 * still added. A result reaches the listener only when both a listener and a cursor exist.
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
import fi.selbenix.richiekit.Log

/**
 * loaderId names this loader within loaderManager, and every init or restart passes it with an
 * empty Bundle, so onCreateLoader ignores its arguments.
 */
class DownloadedIssuesLoader(val context: Context,
                             val loaderManager: LoaderManager,
                             val fragment: Fragment,
                             private val loaderId: Int)
    : LoaderManager.LoaderCallbacks<Cursor>, IssueLoader {

    interface DownloadedIssuesQuery {
        companion object {
            /**
             * The order of this array fixes the index constants below; adding or reordering a
             * column means updating the matching constant.
             */
            val PROJECTION = arrayOf(
                    "_id",
                    "guid",
                    "name",
                    "published_at",
                    "cover_image_url",
                    "id",
                    "cover_image_size",
                    "process_max",
                    "process_progress",
                    "process_state",
                    "encryption_iv",
                    "single_product_id",
                    "bundle_product",
                    "subscription_product_ids",
                    "purchases_description",
                    "product_name",
                    "description",
                    "product_tag"
            )

            /**
             * This returns all issues that are on device. Issues on device are found based on their process state.
             * When there is no process state (i.e. it is null), the issue is considered to be not on device. The same
             * is true for unknown state (UNKNOWN).
             */
            val ON_DEVICE_SELECTION = "process_state is not null and process_state <> 'UNKNOWN'"

            /**
             * Each value is a position in PROJECTION, e.g. PROCESS_STATE = 9 is the tenth entry,
             * process_state; PROCESS_VALUE points at process_progress.
             */
            val _ID = 0
            val GUID = 1
            val NAME = 2
            val PUBLISHED_AT = 3
            val COVER_IMAGE_URL = 4
            val ID = 5
            val COVER_IMAGE_SIZE = 6
            val PROCESS_MAX = 7
            val PROCESS_VALUE = 8
            val PROCESS_STATE = 9
            val IV = 10
            val SINGLE_PRODUCT_ID = 11
            val BUNDLE_PRODUCT_ID = 12
            val SUBSCRIPTION_PRODUCT_IDS = 13
            val PURCHASES_DESCRIPTION = 14
            val PRODUCT_NAME = 15
            val DESCRIPTION = 16
            val PRODUCT_TAG = 17
        }
    }

    /**
     * Holds the cursor column index for each field, as filled in by createIssuesQuery.
     */
    class IssueQuery(val name: Int, val coverImageUrl: Int, val coverImageSize: Int, val guid: Int, val progressMax: Int,
                     val progressValue: Int, val progressState: Int, val id: Int, val iv: Int,
                     val singleProductIdentifier: Int, val bundleProductIdentifier: Int, val productTag: Int,
                     val subscriptionProductIds: Int, val purchasesDescription: Int, val productName: Int,
                     val description: Int, val publishDate: Int)

    private val issueQuery: IssueQuery

    /**
     * Handler() binds to the Looper of the thread that constructs this loader, so construction
     * must happen on a thread that has one, such as the main thread.
     */
    private val contentObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            // After the fragment is detached the loader is not restarted and the change is only
            // logged.
            if (fragment.isAdded) {
                loaderManager.restartLoader(loaderId, Bundle.EMPTY, this@DownloadedIssuesLoader)
            } else {
                Log.warn("content changed, but fragment already detached")
            }
        }
    }

    private var listener: IssueLoader.IssueLoaderListener? = null

    /**
     * issueQuery is set before initLoader because the loader manager may deliver an existing
     * cursor to onLoadFinished at once, and that reads issueQuery.
     */
    init {
        issueQuery = createIssuesQuery()
        loaderManager.initLoader(loaderId, Bundle.EMPTY, this)
    }

    override fun setListener(listener: IssueLoader.IssueLoaderListener) {
        this.listener = listener
    }

    /**
     * notifyForDescendants is true, so changes to individual issue URIs below the content URI also
     * fire the observer; the restart picks up changes made while paused.
     */
    override fun resume() {
        context.contentResolver
                .registerContentObserver(LibraryContract.RemoteIssues.CONTENT_URI, true, contentObserver)
        loaderManager.restartLoader(loaderId, Bundle.EMPTY, this)
    }

    /**
     * Without this the observer would keep restarting the loader while the screen is paused.
     */
    override fun pause() {
        context.contentResolver.unregisterContentObserver(contentObserver)
    }

    override fun refresh() {
        loaderManager.restartLoader(loaderId, Bundle.EMPTY, this)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // The selection keeps only rows with a known process state, and published_at DESC orders
        // the list newest first.
        return CursorLoader(context, LibraryContract.RemoteIssues.CONTENT_URI, DownloadedIssuesQuery.PROJECTION, DownloadedIssuesQuery.ON_DEVICE_SELECTION, null, "published_at DESC")
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        // With no listener the cursor is skipped and nothing is kept, so a listener set later gets
        // data only on the next load.
        if (listener != null && cursor != null) {
            val issues = ArrayList<DatabaseIssue>()
            // Rewinds to before the first row because the same cursor can be delivered again after
            // it was already read.
            cursor.moveToPosition(-1)
            while (cursor.moveToNext()) {
                val guid = cursor.getString(issueQuery.guid)
                // Each issue's URI is derived from its guid.
                val issueUri = LibraryContract.RemoteIssues.buildRemoteIssueUri(guid)
                // Example: "a,b," becomes ["a","b"], an empty string becomes an empty array,
                // "a,,b" keeps its inner empty entry, and a null column gives a null array.
                val subscriptionProductIds = cursor.getString(issueQuery.subscriptionProductIds)
                val coverImageSize = cursor.getString(issueQuery.coverImageSize)
                val id = cursor.getString(issueQuery.id)
                val iv = cursor.getString(issueQuery.iv)
                val processState = cursor.getString(issueQuery.progressState)
                val publishDate = cursor.getString(issueQuery.publishDate)
                val productTag = cursor.getString(issueQuery.productTag)
                val singleProductId = cursor.getString(issueQuery.singleProductIdentifier)
                val bundleProductId = cursor.getString(issueQuery.bundleProductIdentifier)
                // Comma separated list, trailing empty entries dropped
                val subscriptionProductIdArray = subscriptionProductIds
                        ?.split(",".toRegex())
                        ?.dropLastWhile { it.isEmpty() }
                        ?.toTypedArray()
                val purchasesDescription = cursor.getString(issueQuery.purchasesDescription)
                val productName = cursor.getString(issueQuery.productName)
                val name = cursor.getString(issueQuery.name)
                val description = cursor.getString(issueQuery.description)
                val coverImageUrl = cursor.getString(issueQuery.coverImageUrl)
                // The size is parsed only when the column is non-null; otherwise the issue gets
                // null.
                val parsedCoverImageSize = coverImageSize?.let { LibraryContract.RemoteIssues.parseImageSize(it) }
                val issue = DatabaseIssue(issueUri,
                        guid, id, iv, processState, publishDate, productTag, singleProductId, bundleProductId,
                        subscriptionProductIdArray, purchasesDescription, productName, name, description,
                        coverImageUrl, parsedCoverImageSize)
                issues.add(issue)
            }
            // The whole list is delivered in one call and is empty when no issue is on the device.
            listener?.onIssuesLoaded(this, issues)
        }
    }

    /**
     * No reference to the cursor outlives onLoadFinished, so nothing has to be released here.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {}

    /**
     * Wraps the fixed index constants in an IssueQuery; note that publishDate comes from
     * PUBLISHED_AT, index 3.
     */
    private fun createIssuesQuery(): IssueQuery {
        return IssueQuery(DownloadedIssuesQuery.NAME, DownloadedIssuesQuery.COVER_IMAGE_URL, DownloadedIssuesQuery.COVER_IMAGE_SIZE, DownloadedIssuesQuery.GUID,
                DownloadedIssuesQuery.PROCESS_MAX, DownloadedIssuesQuery.PROCESS_VALUE, DownloadedIssuesQuery.PROCESS_STATE, DownloadedIssuesQuery.ID, DownloadedIssuesQuery.IV, DownloadedIssuesQuery.SINGLE_PRODUCT_ID,
                DownloadedIssuesQuery.BUNDLE_PRODUCT_ID, DownloadedIssuesQuery.PRODUCT_TAG, DownloadedIssuesQuery.SUBSCRIPTION_PRODUCT_IDS,
                DownloadedIssuesQuery.PURCHASES_DESCRIPTION, DownloadedIssuesQuery.PRODUCT_NAME, DownloadedIssuesQuery.DESCRIPTION, DownloadedIssuesQuery.PUBLISHED_AT)
    }

}
