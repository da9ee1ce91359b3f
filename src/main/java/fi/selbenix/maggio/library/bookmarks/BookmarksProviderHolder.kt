/*
 * Process-wide holder for one BookmarksProvider. Each configure call builds a new provider, which
 * loads persisted bookmarks at construction and replaces any earlier one, and the getter returns
 * null until configure has run.
 */
package fi.selbenix.maggio.library.bookmarks

import android.content.SharedPreferences

import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue

import java.net.URL

object BookmarksProviderHolder {
    private var bookmarksProvider : BookmarksProvider? = null

    fun configure(url: URL, downloadQueue: IUrlDownloadQueue, preferences: SharedPreferences,
                  authorizationProvider: () -> String?) {
        bookmarksProvider = BookmarksProvider(
                url, downloadQueue, preferences, authorizationProvider)
    }

    fun bookmarksProvider(): BookmarksProvider? = bookmarksProvider
}
