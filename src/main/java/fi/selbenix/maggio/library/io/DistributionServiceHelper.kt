/*
 * Builds and queues HTTP requests against a distribution endpoint for app configuration, issue
 * listing or posting, and authentication. Every request starts in getUrlDownloadForPath, which
 * resolves the path against the formatted endpoint and applies the shared timeout, encoding, ETag
 * and optional Authorization headers fixed at construction. Each perform method then adds its own
 * headers and attaches the caller's callback through configureCallback. It then enqueues the
 * download and returns it as a Cancelable so the caller can abort it.
 */
package fi.selbenix.maggio.library.io

import fi.selbenix.maggio.library.login.authentication.Authenticator
import fi.selbenix.maggio.library.util.NetworkUtils
import fi.selbenix.richiekit.URLDownload
import fi.selbenix.richiekit.interfaces.Cancelable
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue
import java.nio.charset.Charset
import java.util.Locale

/**
 * The authorization and etag given here are applied to every request this instance builds.
 */
class DistributionServiceHelper @JvmOverloads constructor(
        endpoint: String,
        private val downloadQueue: IUrlDownloadQueue,
        private val authorization: String? = null,
        private val etag: String? = null,
        private val supportedVariants: Array<String>? = null
) {
    /**
     * Invoked once per request when the download completes, whether or not it succeeded, so
     * implementations must inspect the download itself.
     */
    interface DistributionServiceCallback {
        fun onRequestFinished(download: URLDownload)
    }

    /**
     * A bare server name is expanded through the deployment template, while a full http(s) URL is
     * kept unchanged.
     */
    private val urlString: String = formatEndpoint(endpoint)

    fun performGetAppConfigRequest(bundleIdentifier: String, clientVersion: String, buildVersion: String, callback: DistributionServiceCallback): Cancelable {
        // The parameter values are inserted as given, so they must already be URL-safe; the path
        // starts with '?', so appendPathToURL places it after a slash.
        val path = "?bundle_identifier=$bundleIdentifier&client_version=$clientVersion&build_version=$buildVersion"
        val request = getUrlDownloadForPath(path)
        request.configureCallback(callback)
        downloadQueue.queueDownload(request)
        return request
    }

    fun performGetIssuesAnonymousRequest(token: String?, callback: DistributionServiceCallback): Cancelable {
        return performIssuesRequest(token, null, callback, false, URLDownload.RequestMethod.GET)
    }

    fun performGetIssuesRequest(token: String?, callback: DistributionServiceCallback): Cancelable {
        return performIssuesRequest(token, null, callback, true, URLDownload.RequestMethod.GET)
    }

    fun performPostIssuesAnonymousRequest(token: String?, body: String, callback: DistributionServiceCallback): Cancelable {
        return performIssuesRequest(token, body, callback, false, URLDownload.RequestMethod.POST)
    }
    fun performPostIssuesRequest(token: String?, body: String, callback: DistributionServiceCallback): Cancelable {
        return performIssuesRequest(token, body, callback, true, URLDownload.RequestMethod.POST)
    }

    private fun performIssuesRequest(token: String?, body: String?, callback: DistributionServiceCallback, canAuth: Boolean, requestMethod: URLDownload.RequestMethod): Cancelable {
        // For example, with the v2 prefix, canAuth true and variants ["a","b"], this yields
        // "v2/issues.json?can_auth=true&accepted_variants=a,b".
        val path = String.format(Locale.US, "%sissues.json?can_auth=%s%s", _v2prefix, if (canAuth) "true" else "false", variantsParameter(supportedVariants))
        val request = getUrlDownloadForPath(path)
        // A body is attached only for POST with a non-null body; otherwise the request keeps the
        // method the factory gave it.
        if (requestMethod == URLDownload.RequestMethod.POST && body != null) {
            request.setRequestHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8")
            request.bytesToUpload = body.toByteArray(Charset.forName("UTF-8"))
            request.setRequestMethod(URLDownload.RequestMethod.POST)
        }

        token?.let {
            request.setRequestHeader(_maggioTokenHeader, it)
        }

        request.configureCallback(callback)
        downloadQueue.queueDownload(request)
        return request
    }

    /**
     * Null variants add nothing, but an empty array yields "&accepted_variants=" with no value.
     */
    private fun variantsParameter(supportedVariants: Array<String>?) = supportedVariants
            ?.joinToString(",")
            ?.let { "&accepted_variants=$it" }
            ?: ""

    fun performAuthenticateRequest(username: String, password: String, callback: DistributionServiceCallback): Cancelable {
        // Username and password are turned into a Basic credential before the shared path sends
        // it.
        val authorization: String = NetworkUtils.encodeBasicAuthorization(username, password)
        return performAuthenticateRequest(authorization, callback)
    }

    fun performAuthenticateRequest(token: String, authenticator: Authenticator, callback: DistributionServiceCallback): Cancelable {
        // The header value is the authenticator's scheme, one space, then the token.
        val authorization: String = authenticator.getAuthorizationHeaderScheme() + " " + token
        return performAuthenticateRequest(authorization, callback)
    }

    private fun performAuthenticateRequest(authorization: String, callback: DistributionServiceCallback): Cancelable {
        val request = getUrlDownloadForPath("authenticate/")
        request.setRequestHeader("Authorization", authorization)
        // The lambda ignores its arguments and accepts every response.
        request.responseInterceptor = URLDownload.ResponseInterceptor { _, _, _ ->
            // Read the response even if HTTP result is not 2xx
            true
        }
        request.configureCallback(callback)
        downloadQueue.queueDownload(request)
        return request
    }

    private fun getUrlDownloadForPath(urlPath: String): URLDownload {

        val url = appendPathToURL(urlString, urlPath)
        // An unparsable URL throws here, out of the calling perform method, before anything is
        // queued.
        val baseURL = URLDownload.getUrlFromString(url) ?: throw IllegalStateException("Invalid URL.")

        return downloadQueue.urlDownloadFactory.downloadToMemory(baseURL).apply {
            // 60000 ms is a 60-second read timeout.
            setReadTimeout(60000)
            setRequestHeader("Accept-Encoding", "gzip; identity")
            // The qualifier makes this use the helper's etag rather than any same-named member of
            // the download receiver.
            this@DistributionServiceHelper.etag?.let {
                setRequestHeader("If-None-Match", it)
            }
            authorization?.let {
                setRequestHeader("Authorization", it)
            }
        }
    }

}
