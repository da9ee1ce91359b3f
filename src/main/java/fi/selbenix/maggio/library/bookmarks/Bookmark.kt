/*
 * Bookmark record mapped from server JSON and also stored in preferences.
 */
package fi.selbenix.maggio.library.bookmarks

import com.google.gson.annotations.SerializedName

import java.net.URL

data class Bookmark(
    @SerializedName("description") val description: String,
    @SerializedName("issue_uuid") val issueUuid: String,
    @SerializedName("page_number") val pageNumber: Int,
    @SerializedName("thumbnail_url") val thumbnailUrl: URL?
) {
    /**
     * Equality ignores description and thumbnail, so pending-list lookups match by issue and page
     * alone.
     */
    override fun equals(other: Any?): Boolean =
        other != null &&
        other is Bookmark &&
        issueUuid == other.issueUuid &&
        pageNumber == other.pageNumber
}
