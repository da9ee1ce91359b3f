/*
 * Keeps the user's bookmark list in sync with a server endpoint and caches it as JSON in
 * SharedPreferences. load fetches the list with the stored ETag, persists any new body and reports
 * through the stored callback. addBookmark and removeBookmark send POST and DELETE requests and
 * track pending items, so lastBookmarks shows the expected result before the server confirms. A
 * shared count of in-flight edits makes load discard responses and makes refresh do nothing until
 * every edit has finished. Each successful edit calls refresh, so the last one to finish reloads
 * the list.
 */
package fi.selbenix.maggio.library.bookmarks

import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import fi.selbenix.richiekit.Log
import fi.selbenix.richiekit.URLDownload
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue

import java.net.URL
import java.nio.charset.Charset

class BookmarksProvider(
        private val url: URL, private val downloadQueue: IUrlDownloadQueue,
        private val preferences: SharedPreferences,
        private val authorizationProvider: () -> String?
) : BookmarksGateway {
    /**
     * Merges pending edits over the cached server list: added bookmarks come first, then cached
     * ones that are not being removed. For example, cached [p1, p2] while p2 is being removed and
     * p5 added gives [p5, p1].
     */
    val lastBookmarks: List<Bookmark>?
        get() {
            if (bookmarksBeingAdded.isEmpty() && bookmarksBeingRemoved.isEmpty()) {
                return _lastBookmarks
            }

            return ArrayList<Bookmark>().also { newList ->
                newList.addAll(bookmarksBeingAdded)
                _lastBookmarks?.forEach { bookmark ->
                    if (!bookmarksBeingRemoved.contains(bookmark)) newList += bookmark
                }
            }
        }

    /**
     * Starts as a no-op, so refresh can run before any caller has supplied a callback.
     */
    private var completion: (bookmarks: List<Bookmark>?) -> Unit = { }
    private var _lastBookmarks: List<Bookmark>? = null

    init {
        loadPersistedBookmarks()
    }

    /**
     * The listener calls whichever completion is stored when it finishes, so a later load
     * replaces an earlier caller's callback. A refresh keeps it.
     */
    fun load(completion: (bookmarks: List<Bookmark>?) -> Unit) {
        this.completion = completion

        val download = createDownload()
        // A stored ETag makes the request conditional; a not-modified reply is neither 200 nor
        // 206, so the cached list stays and the callback still receives it.
        eTag?.let { eTag ->
            download.setRequestHeader("If-None-Match", eTag)
        }
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                // Do not consume the server response if there are editing requests in progress
                if (editRequestsCount > 0) {
                    return
                }

                val bookmarksResponse: BookmarksResponse? = if (success && (download.httpStatusCode == 200 || download.httpStatusCode == 206)) {
                    try {
                        val listType = object : TypeToken<BookmarksResponse>() {}.type
                        Gson().fromJson<BookmarksResponse>(
                                download.responseAsUTF8String,
                                listType
                        ).also {
                            // The ETag is saved only after the body parses, so a failed parse
                            // keeps the old tag.
                            eTag = download.etag
                        }
                    } catch (e: Exception) {
                        Log.error(e)
                        null
                    }
                } else {
                    null
                }

                // A null response, from a failed request or a parse error, leaves the cached list
                // and preferences untouched.
                bookmarksResponse?.let {
                    _lastBookmarks = it.bookmarks
                    persistBookmarks()
                }

                this@BookmarksProvider.completion(lastBookmarks)
            }
        }
        downloadQueue.queueDownload(download)
    }

    fun refresh() {
        // If there are editing requests in progress, they trigger a refresh themselves when they succeed
        if (editRequestsCount <= 0) {
            load(completion)
        }
    }

    /**
     * Held only in memory, so the first load after construction is never conditional.
     */
    private var eTag: String? = null

    /**
     * Reads the JSON written by persistBookmarks; with nothing stored Gson is given null and the
     * cached list stays null.
     */
    private fun loadPersistedBookmarks() {
        val listType = object : TypeToken<List<Bookmark>>() {}.type

        _lastBookmarks = Gson().fromJson<List<Bookmark>>(
            preferences.getString(BOOKMARKS_PREFERENCE_KEY, null),
            listType
        )
    }

    private fun persistBookmarks() {
        preferences.edit().putString(BOOKMARKS_PREFERENCE_KEY, Gson().toJson(_lastBookmarks)).apply()
    }

    /**
     * Each request, fetch or edit, carries the Authorization header when the provider returns a
     * value; without one the request is still built and only an error is logged.
     */
    private fun createDownload(): URLDownload {
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
        val authorization = authorizationProvider.invoke()
        if (authorization != null) {
            download.setRequestHeader("Authorization", authorization)
        } else {
            Log.error("Authorization token is needed to access bookmarks endpoint")
        }
        return download
    }

    // Editing bookmarks

    private var editRequestsCount: Int = 0
    /**
     * Bookmarks whose add or delete request is still in flight; lastBookmarks overlays them until
     * each listener drops its entry.
     */
    private var bookmarksBeingAdded: MutableList<Bookmark> = mutableListOf()
    private var bookmarksBeingRemoved: MutableList<Bookmark> = mutableListOf()

    /**
     * Uses the merged view, so a page counts as bookmarked while its add is pending and not while
     * its delete is pending.
     */
    override fun isPageBookmarked(pageNumber: Int, issueUuid: String): Boolean =
            lastBookmarks?.any { it.issueUuid == issueUuid && it.pageNumber == pageNumber } ?: false

    override fun addBookmark(pageNumber: Int, title: String, issueUuid: String, completion: BookmarksGateway.BookmarksGatewayCallback) {
        val addBookmarkRequest = createDownload()
        addBookmarkRequest.requestMethod = URLDownload.RequestMethod.POST
        addBookmarkRequest.contentType = "application/json"
        val jsonStringBody = Gson().toJson(
            hashMapOf(
                "description" to title,
                "issue_uuid" to issueUuid,
                "page_number" to pageNumber
            )
        )
        addBookmarkRequest.bytesToUpload = jsonStringBody.toByteArray(charset = Charset.forName("UTF-8"))
        val bookmark = Bookmark(title, issueUuid, pageNumber, null)
        addBookmarkRequest.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                // The count is lowered before refresh, so the last edit to finish sees zero and
                // reloads. With two edits queued the count is 2; the first completion leaves 1 and
                // its refresh is skipped, and the second leaves 0 and loads.
                editRequestsCount -= 1
                bookmarksBeingAdded.remove(bookmark)

                if (success) {
                    refresh()
                }
                completion.onRequestFinished(success)
            }
        }
        // The count and pending list change before queuing, so lastBookmarks reflects the edit at
        // once.
        editRequestsCount += 1
        bookmarksBeingAdded.add(bookmark)
        downloadQueue.queueDownload(addBookmarkRequest)
    }

    override fun removeBookmark(pageNumber: Int, issueUuid: String, completion: BookmarksGateway.BookmarksGatewayCallback) {
        val removeBookmarkRequest = createDownload()
        removeBookmarkRequest.requestMethod = URLDownload.RequestMethod.DELETE
        removeBookmarkRequest.contentType = "application/json"
        val jsonStringBody = Gson().toJson(
            hashMapOf(
                "deletions" to listOf(
                    hashMapOf(
                        "issue_uuid" to issueUuid,
                        "page_number" to pageNumber
                    )
                )
            )
        )
        removeBookmarkRequest.bytesToUpload = jsonStringBody.toByteArray(charset = Charset.forName("UTF-8"))
        // An empty description still matches, because equality compares only issue UUID and page
        // number.
        val bookmark = Bookmark("", issueUuid, pageNumber, null)
        removeBookmarkRequest.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                editRequestsCount -= 1
                bookmarksBeingRemoved.remove(bookmark)

                if (success) {
                    refresh()
                }
                completion.onRequestFinished(success)
            }
        }
        editRequestsCount += 1
        bookmarksBeingRemoved.add(bookmark)
        downloadQueue.queueDownload(removeBookmarkRequest)
    }

    /**
     * Shape of the server's list reply, filled by Gson from the bookmarks field.
     */
    data class BookmarksResponse(@SerializedName("bookmarks") val bookmarks: List<Bookmark>)

    companion object {
        private const val BOOKMARKS_PREFERENCE_KEY = "saved_bookmarks"
    }
}
