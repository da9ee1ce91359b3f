/*
 * Holds shared helpers and constants for the distribution requests. The endpoint template and the
 * v2 path prefix are chosen once from the deployment's preview flag.
 */
@file:JvmName("DistributionServiceHelperKt")

package fi.selbenix.maggio.library.io

import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.richiekit.URLDownload
import java.util.Locale

internal var _maggioTokenHeader = "X-MAGGIO-TOKEN"

private val _contentEndpointTemplate: String =
        if (LibraryDeployment.INSTANCE.isPreview) "https://%s.magg.io" else "https://appdata.selbenix.fi/dist/%s"

internal val _v2prefix: String = if (LibraryDeployment.INSTANCE.isPreview) "" else "v2/"

/**
 * A null or empty base gives "/path", and otherwise exactly one slash joins the parts, so "x/" or
 * "x" with "p" both give "x/p".
 */
internal fun appendPathToURL(url: String?, path: String): String {
    return if (url.isNullOrEmpty()) {
        "/$path"
    } else if (url[url.length - 1] == '/') {
        "$url$path"
    } else {
        "$url/$path"
    }
}

internal fun URLDownload.configureCallback(callback: DistributionServiceHelper.DistributionServiceCallback) {
    setListener(object : URLDownload.Listener() {
        // The success flag and exception are dropped, so the callback runs on every completion.
        override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
            callback.onRequestFinished(download)
        }
    })
}
/**
 * A bare name such as "demo" replaces the %s in the template.
 */
internal fun formatEndpoint(serverName: String) =
        if (serverName.startsWith("http://") || serverName.startsWith("https://")) {
            serverName
        } else String.format(Locale.ENGLISH, _contentEndpointTemplate, serverName)
