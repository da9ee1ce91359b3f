/*
 * Reaches two Maggio members through reflection: a no-argument invalidateInstance and
 * setBookmarksGateway on a given instance. Each lookup is its own function. Failures in lookup,
 * access or the call are logged and swallowed, so callers get no signal.
 */
@file:JvmName("MaggioPrivateApi")

package fi.selbenix.maggio.library.util

import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import fi.selbenix.richiekit.Log
import java.lang.reflect.Method

// These Maggio methods are not public, so they are reached through reflection.
fun getInvalidateInstanceMethod(): Method = Maggio::class.java.getDeclaredMethod("invalidateInstance")

internal fun invalidateInstance() {
    try {
        val method: Method = getInvalidateInstanceMethod()
        // Access is forced on because the member is declared non-public.
        method.isAccessible = true
        // A null receiver calls the method statically.
        method.invoke(null)
    } catch (e: Exception) {
        Log.error(e)
    }

}

fun getSetBookmarksGatewayMethod(): Method = Maggio::class.java.getDeclaredMethod("setBookmarksGateway", BookmarksGateway::class.java)

internal fun injectBookmarksGateway(maggio: Maggio, bookmarksGateway: BookmarksGateway?) {
    try {
        val method = getSetBookmarksGatewayMethod()
        method.isAccessible = true
        // A null gateway is passed through as the argument.
        method.invoke(maggio, bookmarksGateway)
    } catch (e: Exception) {
        Log.error(e)
    }

}
