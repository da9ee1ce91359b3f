/*
 * Gson-mapped holder for an optional bookmarks endpoint URL string.
 */
package fi.selbenix.maggio.library.bookmarks

import com.google.gson.annotations.SerializedName

data class BookmarksConfiguration(@SerializedName("url") val url: String?)
