@file:JvmName("ScaledCoverUrlProvider")

package fi.selbenix.maggio.library.ui

import android.support.v4.util.LruCache
import fi.selbenix.maggio.library.extensions.QueryKeyValuePair
import fi.selbenix.maggio.library.extensions.queryParams
import fi.selbenix.maggio.library.util.NetworkUtils
import fi.selbenix.richiekit.IntSize
import fi.selbenix.richiekit.Log
import java.net.MalformedURLException
import java.net.URL

/**
 * Returns a cover URL that is scaled to a given target size.
 *
 * The `width`, `height` and `mode` query parameters of the source URL are
 * replaced with the target size and the given scale mode. Results are cached.
 *
 * @param imageUrl The source image URL.
 * @param targetSize Target size for scaling.
 * @param mode Scale mode.
 *
 * @return The scaled URL.
 */
fun getScaledCoverUrl(imageUrl: String, targetSize: IntSize, mode: ScaledImageMode): String {
    // Lookups rely on CoverUrlCacheKey equality over the URL, size and mode together.
    val cacheKey = CoverUrlCacheKey(imageUrl, targetSize, mode)
    val cachedUrl = urlCache[cacheKey]

    if (cachedUrl != null) {
        return cachedUrl
    }

    val scaledUrl: String

    try {
        val url = URL(imageUrl)
        val queryParams = queryParamsByModifyingOriginalParams(url, targetSize, mode)
        val queryString = NetworkUtils.queryStringFromQueryParams(queryParams)
        scaledUrl = urlStringByReplacingQuery(url, queryString)

        // Only successful results are cached, so a malformed URL is parsed and logged again on
        // every call.
        urlCache.put(cacheKey, scaledUrl)
    } catch (e: MalformedURLException) {
        Log.error(e)
        // Return unscaled URL
        return imageUrl
    }

    return scaledUrl
}

private fun queryParamsByModifyingOriginalParams(url: URL, targetSize: IntSize, mode: ScaledImageMode): List<QueryKeyValuePair> {
    // Existing width, height and mode are dropped so each appears once, appended after the other
    // parameters. For "a=1&width=10" at 200x300 STRETCH the order is a, width=200, height=300,
    // mode=stretch.
    val newParameters = url.queryParams().filter {
            // Filter out parameters to override
            it.key != "width" && it.key != "height" && it.key != "mode"
    }.toMutableList()

    // Append custom [key, value] pairs for scaling

    // Add target size
    newParameters.add(QueryKeyValuePair("width", "${targetSize.width}"))
    newParameters.add(QueryKeyValuePair("height", "${targetSize.height}"))

    // Add scale mode
    newParameters.add(QueryKeyValuePair("mode", "${mode.libpixelAdjustMode}"))

    return newParameters
}

private fun urlStringByReplacingQuery(url: URL, query: String): String {
    val urlString = url.toString()
    val originalQuery = url.query
    val scaledUrl: String

    if (!originalQuery.isNullOrEmpty()) {
        // Only the query part between the first '?' and any fragment is swapped for the new query.
        scaledUrl = urlString.substringBefore('?') + "?" + query + (if (url.ref != null) "#" + url.ref else "")
    } else {
        // Original URL did not have a query so simply append it with the new query string
        scaledUrl = urlString + "?" + query
    }

    return scaledUrl
}

/**
 * Holds up to 1024 entries, each counted as size 1, shared by all callers.
 */
private val urlCache: LruCache<CoverUrlCacheKey, String> = LruCache(1024)
