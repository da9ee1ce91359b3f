/*
 * Splits a URL's query into key/value pairs in their original order, splitting on '&' and then '='
 * without any percent-decoding, and skips with a warning any segment holding more than one '='.
 */
@file:JvmName("URLKt")

package fi.selbenix.maggio.library.extensions

import fi.selbenix.richiekit.Log
import java.net.URL

fun URL.queryParams(): List<QueryKeyValuePair> {
    val rv = arrayListOf<QueryKeyValuePair>()

    val query = this.query
    if (query.isNullOrEmpty()) {
        return rv
    }

    val queryStrings = query.split("&")
    for (queryString in queryStrings) {

        val component = queryString.split("=")

        if (component.size > 2) {
            Log.warn("Unsupported component size: ${component.size} ($queryString)")
            continue
        }

        val key = component[0]
        // A segment with no '=' gets a null value and "b=" gets an empty one, so "a&b=" yields (a,
        // null) and (b, "").
        val value = component.getOrNull(1)

        rv.add(QueryKeyValuePair(key, value))
    }

    return rv
}
