/*
 * Keeps the latest news feed response and passes each download result to every registered
 * listener. Construction creates the downloader and starts a first update. The downloader's
 * callback clears the in-flight flag. A null result keeps the previous good response, and
 * listeners receive that response, which is still null if no download has succeeded yet.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.richiekit.URLDownload
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue

internal class NewsFeedProvider(downloadQueue: IUrlDownloadQueue, feedDownload: URLDownload) : NewsFeedDownloader.Listener {

    var lastSuccessfulUpdate: NewsResponse? = null
        private set
    private val newsFeedDownloader: NewsFeedDownloader

    private var updating: Boolean = false

    private val newsFeedUpdateListeners = arrayListOf<NewsFeedUpdateListener>()

    interface NewsFeedUpdateListener {
        fun onNewsFeedUpdated(response: NewsResponse?)
    }

    init {
        newsFeedDownloader = NewsFeedDownloader(downloadQueue, feedDownload, this)
        update()
    }

    fun update() {
        // Calls made while a download is running are dropped, not queued; those callers see the
        // running download's result through the listeners.
        if (!updating) {
            updating = true
            newsFeedDownloader.download()
        }
    }

    fun addListener(listener: NewsFeedUpdateListener) {
        newsFeedUpdateListeners.add(listener)
    }

    fun removeListener(listener: NewsFeedUpdateListener) {
        newsFeedUpdateListeners.remove(listener)
    }

    private fun postResponse(response: NewsResponse?) {
        for (listener in newsFeedUpdateListeners) {
            listener.onNewsFeedUpdated(response)
        }
    }

    // Listener methods
    override fun onNewsFeedDownloaded(response: NewsResponse?) {
        updating = false
        if (response != null) {
            lastSuccessfulUpdate = response
        }
        // Listeners are told even on failure, receiving the last good response instead of null.
        postResponse(lastSuccessfulUpdate)
    }
}
